// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;

/**
 * Syncs the user's friends from a login provider. No provider in this build lists friends, so a
 * sync of a provider that holds a token finds none.
 */
public class RaveContactsManager
{
    public void startFriendSyncFor(String pluginKeyName, RaveCompletionListener listener) {
        boolean hasToken = MidaLor.authenticationManager.getCurrentTokenFrom(pluginKeyName, RaveConnectPlugin.RaveTokenType.ACCESS) != null;
        listener.onComplete(hasToken ? null : new RaveException("Cannot sync friends: " + pluginKeyName + " holds no token"));
    }
}
