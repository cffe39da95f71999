package com.telvator.bfglib.bfgutils;

import android.support.annotation.Nullable;

public class bfgUrlUtils {
    /**
     * True when the host is a referral link host, which takes the device ids appended.
     */
    public static boolean isReferralUrl(@Nullable String host, @Nullable String navigationTag) {
        throw new UnsupportedOperationException("not written yet");
    }
}
