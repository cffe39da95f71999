package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

public class bfgViewUtil {
    /**
     * The drawable id for the small icon of notifications the SDK posts.
     */
    public static int getNotificationSmallIconId(@NonNull Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    @NonNull
    public static Typeface getMontserratMediumTypeface(@NonNull Context context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
