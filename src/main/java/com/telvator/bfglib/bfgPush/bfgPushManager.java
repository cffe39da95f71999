package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Push notifications: whether they are enabled, and reporting an app launch from a push.
 */
public class bfgPushManager {
    public static void initialize() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * True when the launch extras come from a push that has yet to be reported.
     */
    public static boolean shouldReportPush(@Nullable Bundle extras) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void reportPush(@NonNull Activity activity, @Nullable Bundle extras) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean areNotificationsEnabled() {
        throw new UnsupportedOperationException("not written yet");
    }
}
