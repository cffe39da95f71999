/*
 * Restores the local notification alarms whenever this receiver gets a broadcast: it initializes
 * the shared bfgLocalNotificationManager from the receiver's context, then asks that manager to
 * set all its alarms.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

public class AutoStartReceiver extends BroadcastReceiver {
    protected final static String TAG = "bfgLibAutoStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        bfgLog.d(TAG, "AutoStartReceiver.onReceive called.");
        bfgLocalNotificationManager.initializeWithContext(context);
        bfgLocalNotificationManager localNotificationManager = bfgLocalNotificationManager.sharedInstance();
        // If sharedInstance returns null even after initialization, the broadcast is ignored
        // without error.
        if (localNotificationManager != null) {
            localNotificationManager.setAllNotificationAlarms();
        }
    }
}
