// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk;

import android.content.Context;

/**
 * Gives SDK parts the context that the SDK was initialized with.
 */
public class RaveMediator
{
    public Context getContext() {
        throw new UnsupportedOperationException("not written yet");
    }
}
