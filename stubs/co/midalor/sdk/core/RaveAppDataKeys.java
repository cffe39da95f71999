// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * Static access to the App Data Keys of the current user.
 */
public class RaveAppDataKeys
{
    public static void setStateObserver(RaveAppDataKeysManager.RaveAppDataKeysStateObserver observer) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void selectKey(String key, RaveCompletionListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void fetchSelected(RaveAppDataKeysManager.AppDataKeyListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void fetchCurrentState(RaveAppDataKeysManager.RaveAppDataKeysStateListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
