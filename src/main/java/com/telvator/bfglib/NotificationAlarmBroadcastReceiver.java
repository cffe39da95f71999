/*
 * Handles local-notification alarm intents: each broadcast initializes the shared
 * bfgLocalNotificationManager from the receiver's context, then passes the intent to
 * processAlarmIntent. The intent is processed only when sharedInstance returns a non-null manager.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Broadcast Receiver to work as the handler for local
 * notification Alarm Intents with the bfgLocalNotificationManager
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver 
{
	final private static String TAG = NotificationAlarmBroadcastReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent)
	{
		bfgLog.debug(TAG,"Intent Received");
		// Called on every broadcast before sharedInstance, so the manager is given this receiver's
		// context before the intent is processed.
		bfgLocalNotificationManager.initializeWithContext(context);
		bfgLocalNotificationManager localNotificationManager = bfgLocalNotificationManager.sharedInstance();
		// If the manager is null, the assert message is logged and the alarm intent is dropped.
		if (bfgAssert.isNotNull(localNotificationManager, "NullPointerException: Unable to process Alarm Intent. Null instance of Local Notification Manager found.")) {
			localNotificationManager.processAlarmIntent(intent);
		}
	}
}
