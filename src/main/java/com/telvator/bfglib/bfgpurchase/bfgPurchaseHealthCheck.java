package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

/**
 * Asks the server whether purchases may proceed before a purchase starts. Posts
 * NOTIFICATION_HEALTH_CHECK_SUCCEEDED (object: server time in seconds, as text) or
 * NOTIFICATION_HEALTH_CHECK_FAILED.
 */
public class bfgPurchaseHealthCheck {

    private static bfgPurchaseHealthCheck sInstance = null;

    private bfgPurchaseHealthCheck() { }

    @NonNull
    public static synchronized bfgPurchaseHealthCheck sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPurchaseHealthCheck();
        }
        return sInstance;
    }

    public void sendHealthCheckRequest() {
        throw new UnsupportedOperationException("not written yet");
    }
}
