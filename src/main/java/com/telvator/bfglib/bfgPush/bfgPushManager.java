package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

/**
 * Push notifications: whether they are enabled, and reporting an app launch from a push. The push
 * service itself delivers its messages to the app as launch extras: "opened_from_push" or
 * "pushMessage", and a "payload" bundle whose "tracking" entry is JSON such as {"id":42}.
 */
public class bfgPushManager {
    private static final String TAG = bfgPushManager.class.getSimpleName();

    public static final String BFG_PUSH_OPENED_EVENT = "push_opened";

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
    }

    /**
     * True when the launch extras come from a push.
     */
    public static boolean shouldReportPush(@Nullable Bundle extras) {
        return extras != null && (extras.getBoolean("opened_from_push", false) || extras.getBoolean("pushMessage", false));
    }

    /**
     * Reports the app's launch from a push to the event server, with the push's tracking data.
     */
    public static void reportPush(@NonNull Activity activity, @Nullable Bundle extras) {
        if (!shouldReportPush(extras)) {
            return;
        }
        Hashtable<String, Object> data = new Hashtable<>();
        Bundle payload = extras.getBundle("payload");
        if (payload != null && payload.getString("tracking") != null) {
            data.put("tracking", payload.getString("tracking"));
        }
        bfgReporting.sharedInstance().logBfgCustomEvent(BFG_PUSH_OPENED_EVENT, data);
    }

    public static boolean areNotificationsEnabled() {
        Context context = bfgManager.getBaseContext();
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
