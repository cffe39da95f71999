package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Schedules local notifications through AlarmManager. Each pending notification is kept as a
 * persisted record so it can be posted, cancelled or re-armed later.
 */
public class bfgLocalNotificationManager {


    protected static final String TAG = bfgLocalNotificationManager.class.getSimpleName();

    /* Gateway synchronizes initialization and access to shared instance. */
    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgLocalNotificationManager sSharedInstance = null;


    /* mLocalNotificationSet is the "currently scheduled event set", persisted as an array of
       hashtable records. A record contains attributes related to a single notification event.
       When a notification is scheduled, it is added to this set and an alarm event is scheduled.
       When the notification is cancelled or executed, it is removed from the set.

       mLocalNotificationSequenceId is a negative long value that provides a notification id for
       scheduled notifications where the developer has not provided one. It is decremented and
       persisted each time it is handed out.
    */
    protected long mLocalNotificationSequenceId = -1;
    protected Vector<Hashtable<String,Object>> mLocalNotificationSet = null;
    protected String mApplicationPackageName;


    /*
       This constructor is only called through the initializeWithContext method.
       Variable sSharedInstance is the singleton instance.
    */

    private bfgLocalNotificationManager(@NonNull Context context) {
        // If the working context is still null, the constructor returns early and leaves
        // mLocalNotificationSet null, which is why the lookups below check for null.
        bfgManager.setWorkingContext(context);
        if (bfgManager.getWorkingContext() == null) {
            bfgLog.e(TAG, "Internal error: " + bfgLocalNotificationManager.class.getSimpleName() + " constructor needs a non-null working context.");
            return;
        }

        mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();

        /* Retrieve persisted members */
        mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1);
        // An empty set is registered at once, under the same key that is read back on the next
        // start.
        mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
        if (mLocalNotificationSet == null) {
            mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
            bfgSettings.set("local_notification_set", mLocalNotificationSet);
        }
    }

    /** This is the singleton instance accessor. */
    public static bfgLocalNotificationManager sharedInstance() {
        // Blocks until initializeWithContext has opened the gateway. A call to initialize with a
        // null context leaves it closed.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /*
       The method called to initialize the bfgLocalNotificationManager.
    */

    public static boolean initializeWithContext(@NonNull Context context) {

        boolean result = true;

        bfgLog.debug(TAG, "STARTUP: initialize called");

        // Unlocked fast path. The check is repeated under the class lock so only one instance is
        // ever built and the gateway is opened once.
        if (sSharedInstance != null) {
            bfgLog.w(TAG, "STARTUP: Skipping " + bfgLocalNotificationManager.class.getSimpleName() + " initialization: Already initialized.");
            return result;
        }
        if (!bfgAssert.isNotNull(context, "Skipping " + bfgLocalNotificationManager.class.getSimpleName() + " initialization: Non-null context argument required.")) {
            bfgLog.w(TAG, "STARTUP: initialize skipped - null context");
            result = false;
            return result;
        }

        synchronized (bfgLocalNotificationManager.class) {
            if (sSharedInstance == null) {
                // A receiver can start the process with no game activity, and then nothing else
                // opens the settings that the constructor reads.
                if (!bfgSettings.isInitialized()) {
                    bfgSettings.initializeWithContext(context);
                }
                sSharedInstance = new bfgLocalNotificationManager(context);
                bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
                bfgLog.debug(TAG, "STARTUP: initialize completed");

                sGateway.open();
            } else {
                bfgLog.w(TAG, "STARTUP: initialize completed - did not open gateway - already initialized");
            }
        }

        return result;
    }

    protected void onDestroy() {
        bfgSettings.write();
    }


    protected void submitNotificationInternal(@Nullable String title, @Nullable String content, int iconResourceId, int replaceNotificationId, @Nullable Intent intent, boolean autoDismiss) {

        /* Wrap the supplied intent, if any, in a pending intent that opens an activity. */
        PendingIntent pending_intent = null;
        Context context = bfgManager.getWorkingContext();

        // Without an intent the notification gets no pending intent. The openedFromLocal extra
        // marks launches that come from a local notification.
        if (intent != null) {
            intent.putExtra("openedFromLocal", true);
            pending_intent = PendingIntent.getActivity(context,replaceNotificationId,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        }

        bfgNotification.submitNotification(context, replaceNotificationId, title, content, bfgViewUtil.getNotificationSmallIconId(context), iconResourceId, null, null, null, pending_intent, autoDismiss);
    }


    @NonNull
    protected PendingIntent getPendingIntentFromId(long notificationId) {

        String notificationIdString = Long.toString(notificationId);
        Uri.Builder uri_builder = new Uri.Builder();
        uri_builder.scheme("https").authority(this.mApplicationPackageName).appendPath(notificationIdString);
        Intent alarmIntent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
        alarmIntent.setData(uri_builder.build());
        return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private static final String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";
    private static final String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";
    private static final String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";
    private static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
    private static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
    private static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
    private static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";


    protected void setNotificationAlarm(@NonNull Hashtable<String, Object> notification_hashtable) {

        if (notification_hashtable == null) {
            bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
            return;
        }

        // Read through Number so the id works whether it is boxed as Long or Integer.
        long notificationId = ((Number) notification_hashtable.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
        long epochTimeInMilliseconds = ((Number) notification_hashtable.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();

        PendingIntent pendingIntent = getPendingIntentFromId(notificationId);

        /* schedule the alarm */
        AlarmManager alarmManager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the alarm is delivered when
        // the device next wakes. Setting an alarm with an equal PendingIntent replaces the earlier
        // one, so re-arming never duplicates an alarm.
        alarmManager.set(AlarmManager.RTC, epochTimeInMilliseconds, pendingIntent);
    }


    protected void setAllNotificationAlarms() {

        /* Add a broadcast intent to the alarm manager service for each notification attribute record
           in the mLocalNotificationSet set. */

        if (mLocalNotificationSet == null) {
            return;
        }

        // Null records are skipped.
        for (Hashtable<String, Object> hashtableNotification:mLocalNotificationSet) {
            if (hashtableNotification == null) {
                continue;
            }

            setNotificationAlarm(hashtableNotification);
        }
    }


    /**
     * Returns the first record with the id. scheduleNotification cancels an id before adding it,
     * which keeps one record per id.
     */
    protected Hashtable<String,Object> findNotification(long searchNotificationId) {

        /* return the element in the mLocalNotificationSet collected queue whose NOTIFICATION_ATTRIBUTE_ID
           attribute value matches the test argument, null if no match is found */

        if (mLocalNotificationSet == null) {
            bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
            return null;
        }

        for (Hashtable<String, Object> hashtableNotification:mLocalNotificationSet) {
            if (hashtableNotification == null) {
                continue;
            }

            long matchNotificationIdLong = ((Number)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
            if (searchNotificationId == matchNotificationIdLong) {
                return hashtableNotification;
            }
        }
        return null;
    }


    protected void processAlarmIntent(Intent alarmIntent) {

        /*
            Called when the alarm manager broadcast intent is received. The intent is parsed to find
            the notification id, which is used to look up the persisted notification record. The
            notification is then posted and its record removed from the set.
         */

        /* Get the notificationOriginator and notificationId. */

        Uri uriData = alarmIntent.getData();
        String notificationOriginator = uriData.getAuthority();
        // Alarms whose authority is not this package are ignored.
        if (!this.mApplicationPackageName.equalsIgnoreCase(notificationOriginator)) {
            bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
            return;
        }

        // Strips the leading slash, so path "/-5" gives "-5".
        String notificationId = uriData.getPath().substring(1);
        long notificationIdLong = Long.parseLong(notificationId);

        /* Retrieve the corresponding notification hashtable from the mLocalNotificationSet collection */

        Hashtable<String,Object> hashtableNotification = this.findNotification(notificationIdLong);
        if (hashtableNotification == null) {
            bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
            return;
        }

        /* Retrieve the notification data elements from the hashtable. */

        String title = (String)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_TITLE);
        String content = (String)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
        // These casts need the types scheduleNotification stores: Integer icon, String intent and
        // Boolean auto-cancel flag.
        int iconResourceId = (Integer)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID);
        String intentAsString = (String)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
        boolean autoCancel = (Boolean) hashtableNotification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);
        /* Create intent, defaulting to the launch intent if there is no stored URI to parse; if parsing fails no intent is used */

        Intent intent = null;
        // scheduleNotification stores an empty string when no intent was given, and then the
        // game's launch intent is used. If parsing fails, intent stays null.
        if (!intentAsString.equalsIgnoreCase("")) {
            try {
                intent = Intent.parseUri(intentAsString, 0);
            } catch (URISyntaxException ex) {
                bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
            }
        }
        else
            intent = bfgManager.getWorkingContext().getPackageManager().getLaunchIntentForPackage(mApplicationPackageName);

        /* Post the notification. */

        // Posted notifications are keyed by int, so the id is narrowed the same way
        // cancelNotification narrows it for NotificationManager.
        int notificationIdAsInt = (int) notificationIdLong;
        this.submitNotificationInternal(title, content, iconResourceId, notificationIdAsInt, intent, autoCancel);

        /* Remove the entry from the mLocalNotificationSet collection and persist the collection to
           disk. */

        mLocalNotificationSet.remove(hashtableNotification);
        // The record is removed only after posting and written out, so it is not re-armed later.
        bfgSettings.write();
    }

    public void cancelNotification(long notificationId) {

        PendingIntent pendingIntent = getPendingIntentFromId(notificationId);

        AlarmManager alarmManager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Hashtable<String, Object> cancelledNotificationRecord = findNotification(notificationId);
        if (cancelledNotificationRecord != null) {
            this.mLocalNotificationSet.remove(cancelledNotificationRecord);
            bfgSettings.write();
        }

        NotificationManager notificationManager = (NotificationManager)bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same int narrowing as when the notification was posted.
        notificationManager.cancel((int)notificationId);
    }


    public long scheduleNotification(@Nullable String title, @Nullable String content, int iconResourceId, long replaceNotificationId, @Nullable Intent intent, long epochTimeInMilliseconds, boolean autoDismiss) {

        // Clears any earlier alarm, record and shown notification with this id before the new
        // record is added.
        cancelNotification(replaceNotificationId);

        // Stored as a URI string so the record can be persisted. processAlarmIntent parses it
        // back.
        String intentString = (intent != null) ? intent.toUri(0) : "";

        Hashtable<String, Object> new_notification_hashtable = new Hashtable<String, Object>();

        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_ID, replaceNotificationId);
        // Hashtable takes no null values, so a left-out title or content is left out of the
        // record too, and processAlarmIntent reads it back as null.
        if (title != null) {
            new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
        }
        if (content != null) {
            new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_CONTENT, content);
        }
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, iconResourceId);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intentString);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, epochTimeInMilliseconds);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoDismiss);

        mLocalNotificationSet.add(new_notification_hashtable);
        bfgSettings.write();
        this.setNotificationAlarm(new_notification_hashtable);

        return replaceNotificationId;
    }



    public long scheduleNotification(@Nullable String title, @Nullable String content, int iconResourceId, @Nullable Intent intent, long epochTimeInMilliseconds, boolean autoDismiss) {

        /* Claim the current sequence id then decrement it in the persisted mLocalNotificationSequenceId
           setting. */

        long notificationId = mLocalNotificationSequenceId;
        // Generated ids run -1, -2, -3 and so on. The next value is saved before scheduling, so an
        // id is never handed out twice.
        mLocalNotificationSequenceId--;
        bfgSettings.set("local_notification_sequence_id", mLocalNotificationSequenceId);

        return (this.scheduleNotification(title, content, iconResourceId, notificationId, intent, epochTimeInMilliseconds, autoDismiss));
    }
}
