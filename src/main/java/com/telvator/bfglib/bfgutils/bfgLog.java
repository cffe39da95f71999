/*
 * Wraps android.util.Log so every message also goes to the Crashlytics log. Each level method
 * first forwards tag, message and throwable to Crashlytics, then checks the tag and any message
 * argument with bfgAssert, returning 0 without Logcat output when one is null and otherwise
 * returning what Log returns. The debug overloads do nothing at all, reaching neither Crashlytics
 * nor Logcat.
 */
package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class bfgLog {
    private static final String LOG_TAG = "bfgLog";

    public static int v(@NonNull final String tag, @NonNull final String msg) {
        // Crashlytics is called before the null checks, so it records the entry even when Logcat
        // output is skipped.
        logToCrashlytics(tag, msg, null);

        // A failing check logs through bfgAssert, which calls w with its own non-null tag and
        // message, so this recursion stops after one extra call.
        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in v") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in v")) {
            return 0;
        }
        return Log.v(tag, msg);
    }

    public static int v(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable tr) {
        logToCrashlytics(tag, msg, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in v with throwable") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in v with throwable")) {
            return 0;
        }
        return Log.v(tag, msg, tr);
    }

    public static int d(@NonNull final String tag, @NonNull final String msg) {
        logToCrashlytics(tag, msg, null);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in d") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in d")) {
            return 0;
        }
        return Log.d(tag, msg);
    }

    public static int d(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable tr) {
        logToCrashlytics(tag, msg, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in d with throwable") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in d with throwable")) {
            return 0;
        }
        return Log.d(tag, msg, tr);
    }

    public static int i(@NonNull final String tag, @NonNull final String msg) {
        logToCrashlytics(tag, msg, null);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in i") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in i")) {
            return 0;
        }
        return Log.i(tag, msg);
    }

    public static int i(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable tr) {
        logToCrashlytics(tag, msg, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in i with throwable") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in i with throwable")) {
            return 0;
        }
        return Log.i(tag, msg, tr);
    }

    public static int w(@NonNull final String tag, @NonNull final String msg) {
        logToCrashlytics(tag, msg, null);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in w") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in w")) {
            return 0;
        }
        return Log.w(tag, msg);
    }

    public static int w(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable tr) {
        logToCrashlytics(tag, msg, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in w with msg and throwable") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in w with msg and throwable")) {
            return 0;
        }
        return Log.w(tag, msg, tr);
    }

    public static int w(@NonNull final String tag, @Nullable final Throwable tr) {
        // Passes a null msg, so Crashlytics logs only the tag text, then records the throwable.
        logToCrashlytics(tag, null, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in w with throwable")) {
           return 0;
        }

        return Log.w(tag, tr);
    }

    public static int e(@NonNull final String tag, @NonNull final String msg) {
        logToCrashlytics(tag, msg, null);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in e") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in e")) {
            return 0;
        }
        return Log.e(tag, msg);
    }

    public static int e(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable tr) {
        logToCrashlytics(tag, msg, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in e with throwable") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in e with throwable")) {
            return 0;
        }
        return Log.e(tag, msg, tr);
    }

    public static int wtf(@NonNull final String tag, @NonNull final String msg) {
        logToCrashlytics(tag, msg, null);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in wtf") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in wtf")) {
            return 0;
        }

        // Log.wtf is for conditions that should never happen; depending on system settings it may
        // end the process.
        return Log.wtf(tag, msg);
    }

    public static int wtf(@NonNull final String tag, @Nullable final Throwable tr) {
        logToCrashlytics(tag, null, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in wtf with throwable")) {
            return 0;
        }

        return Log.wtf(tag, tr);
    }

    public static int wtf(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable tr) {
        logToCrashlytics(tag, msg, tr);

        if (!bfgAssert.isNotNull(tag, "tag param cannot be null in wtf with msg and throwable") ||
                !bfgAssert.isNotNull(msg, "msg param cannot be null in wtf with msg and throwable")) {
            return 0;
        }

        return Log.wtf(tag, msg, tr);
    }


	/**
	 * Builds one Crashlytics line from whichever of tag and msg are present: both give "tag: msg",
	 * one gives it alone. E.g. tag "bfgAppUtils" and msg "First install" logs "bfgAppUtils: First
	 * install".
	 */
	private static void logToCrashlytics(@Nullable final String tag, @Nullable final String msg, @Nullable final Throwable tr) {
		try {
			// Add to the Crashlytics log
			if (tag != null && msg != null) {
				Crashlytics.log(tag + ": " + msg);
			}
			else if (tag != null) {
				Crashlytics.log(tag);
			}
			else if (msg != null) {
				Crashlytics.log(msg);
			}
			else {
				Crashlytics.log("Attempting to long null TAG and message");
			}
			
			// Log throwable (Exception) if present
			if (tr != null) {
				// The throwable is recorded separately from the text line.
				Crashlytics.logException(tr);
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Crashlytics is not initialized, cannot log message.");
		}
    }

    // Debug logging is a no-op.
    public static void debug(@NonNull String tag, @NonNull String msg) {}
    /**
     * Same no-op with a throwable; the throwable is recorded nowhere.
     */
    public static void debug(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {}


}
