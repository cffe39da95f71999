// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.util.logger;

import android.util.Log;

/**
 * The SDK's logger.
 */
public class RaveLog
{
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
