// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * Static access to authentication: connecting plugins and cross-app login (CAL).
 */
public class RaveAuthentication
{
    /**
     * @param options callers pass null; no options are supported
     */
    public static void connectTo(String pluginKeyName, Object options, RaveCompletionListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void checkCrossAppLogin(RaveCompletionListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RaveAuthenticationManager.RaveCALState getCALState() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setCALOptOut(boolean optOut) {
        throw new UnsupportedOperationException("not written yet");
    }
}
