// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * Syncs the user's friends from a login provider.
 */
public class RaveContactsManager
{
    public void startFriendSyncFor(String pluginKeyName, RaveCompletionListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
