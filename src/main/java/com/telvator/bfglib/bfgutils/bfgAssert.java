/*
 * Soft assertions: each check returns its condition and, when it fails, logs a warning through
 * bfgLog instead of throwing, so callers write "if (!check) return;". isNotNull and isNull fill in
 * a default message when given null.
 */
package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class bfgAssert {
    private static final String TAG = bfgAssert.class.getSimpleName();

    public static boolean isNotNull(@NonNull Object object, @Nullable String message) {
        return isTrue(object != null, (message == null ? "Unexpected null value" : message));
    }

    public static boolean isNull(@NonNull Object object, @Nullable String message) {
        return isTrue(object == null, (message == null ? "Unexpected non-null value" : message));
    }

    public static boolean isFalse(boolean condition, @Nullable String errorMessage) {
        return isTrue(!condition, errorMessage);
    }

    public static boolean isTrue(boolean condition, @Nullable String errorMessage) {
        if (!condition) {
            bfgLog.w(TAG, errorMessage);
            return false;
        }

        return true;
    }
}
