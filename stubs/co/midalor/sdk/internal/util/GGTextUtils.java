// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.internal.util;

import android.util.Log;

/**
 * Text helpers.
 */
public class GGTextUtils
{
    /**
     * Logs a labelled text.
     */
    public static void print(String tag, String label, String text) {
        Log.d(tag, label + ": " + text);
    }
}
