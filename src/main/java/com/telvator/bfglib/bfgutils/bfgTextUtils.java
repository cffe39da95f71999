package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class bfgTextUtils {
    /**
     * Splits on the separator taken literally, not as a regular expression.
     */
    public static String[] split(@NonNull String text, @NonNull String separator) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The default value is returned for null or unparseable text.
     */
    public static int parseInt(@Nullable String text, int defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Parses a hexadecimal colour such as "#FF0000"; the default value is returned for null or
     * unparseable text.
     */
    public static int hexToInt(@Nullable String text, int defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getLocalizedString(@NonNull Context context, int resourceId, String defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getLocalizedString(@NonNull Context context, @NonNull String resourceName, String defaultValue) {
        throw new UnsupportedOperationException("not written yet");
    }
}
