package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class bfgTextUtils {
    /**
     * Splits on the separator taken literally, not as a regular expression. Empty parts are kept.
     */
    public static String[] split(@NonNull String text, @NonNull String separator) {
        return TextUtils.split(text, Pattern.quote(separator));
    }

    /**
     * The default value is returned for null or unparseable text.
     */
    public static int parseInt(@Nullable String text, int defaultValue) {
        try {
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses a hexadecimal colour such as "#FF0000" or "#80FF0000"; the default value is returned
     * for null or unparseable text.
     */
    public static int hexToInt(@Nullable String text, int defaultValue) {
        try {
            return text == null ? defaultValue : Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static String getLocalizedString(@NonNull Context context, int resourceId, String defaultValue) {
        try {
            return context.getString(resourceId);
        } catch (Resources.NotFoundException e) {
            return defaultValue;
        }
    }

    public static String getLocalizedString(@NonNull Context context, @NonNull String resourceName, String defaultValue) {
        return getLocalizedString(context, bfgUtils.getResourceId(context, "string", resourceName), defaultValue);
    }
}
