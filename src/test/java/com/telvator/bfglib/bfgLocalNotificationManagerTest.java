/*
 * Checks that scheduled local notifications raise alarms and post notifications that carry their
 * own intents when they fire, that firing or cancelling removes the stored records, and that
 * generated ids keep counting down across a settings restart. Records are read back from the
 * "local_notification_set" setting, and alarms come from Robolectric's shadow AlarmManager. The
 * last test rebuilds state from a device boot alone and expects every stored alarm to be set
 * again.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class bfgLocalNotificationManagerTest
{
	/**
	 * Application context shared by the system services below and by the intents the tests build.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager mAlarms;
	private NotificationManager mNotifications;
	private bfgLocalNotificationManager mManager;

	@Before
	public void setUp()
	{
		// Clears the cached singleton so that sharedInstance below builds a new manager, not one
		// left over from an earlier test.
		setStaticField(bfgLocalNotificationManager.class, "sSharedInstance", null);
		SdkTestSupport.start();
		mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
		mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mManager = bfgLocalNotificationManager.sharedInstance();
	}

	/**
	 * Counts the records still persisted, meaning notifications that were scheduled but have not
	 * yet fired or been cancelled.
	 */
	private int storedRecords()
	{
		return ((Vector<?>) bfgSettings.get("local_notification_set")).size();
	}

	@Test
	public void scheduledNotificationIsPostedWhenItsAlarmFiresAndOpensTheGame()
	{
		// Sixty seconds ahead, so the alarm is pending when scheduled rather than already due.
		long when = System.currentTimeMillis() + 60000;
		Intent game = new Intent(mContext, ExampleGameActivity.class).putExtra("level", "castle-7");
		long id = mManager.scheduleNotification("Energy full", "Come back and play", 0, 42, game, when, true);
		// This one is set one second later, so the next alarm peeked must be the first
		// notification, whose trigger time is checked against when.
		long other = mManager.scheduleNotification("Gift", "Open it", 0, 43, new Intent(mContext, ExampleGameActivity.class).putExtra("level", "forest"), when + 1000, true);

		ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
		assertEquals(when, alarm.getTriggerAtMs());
		assertEquals(2, storedRecords());
		// Fires both alarms, then idles the main looper so that any work posted by the alarm
		// handling runs before the checks.
		mAlarms.fireAlarm(alarm);
		mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		// The id returned by scheduleNotification is also the id of the posted notification,
		// narrowed to int as NotificationManager expects.
		Notification posted = shadowOf(mNotifications).getNotification((int) id);
		assertEquals("Energy full", shadowOf(posted).getContentTitle().toString());
		assertEquals("Come back and play", shadowOf(posted).getContentText().toString());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(ExampleGameActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent is marked so that the game can tell it was opened from a local
		// notification.
		assertTrue(tap.getBooleanExtra("openedFromLocal", false));
		// Each notification keeps the extras of its own intent.
		assertEquals("castle-7", tap.getStringExtra("level"));
		assertEquals("forest", shadowOf(shadowOf(mNotifications).getNotification((int) other).contentIntent).getSavedIntent().getStringExtra("level"));
		// Firing removes each record, so the two stored earlier drop to zero.
		assertEquals(0, storedRecords());
	}

	/**
	 * MAIN plus LAUNCHER filter, registered for the game so that a notification without its own
	 * intent has a launcher activity to open.
	 */
	private static IntentFilter launcher()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		return filter;
	}

	@Test
	public void cancelRemovesAlarmRecordAndPostedNotification() throws Exception
	{
		long when = System.currentTimeMillis() + 60000;
		ComponentName game = new ComponentName(mContext, ExampleGameActivity.class);
		shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(game);
		shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(game, launcher());
		// This overload takes no notification id and a null intent.
		long shown = mManager.scheduleNotification("a", "b", 0, null, when, true);
		mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Without an intent of its own, a tap opens the game's launcher activity.
		Intent tap = shadowOf(shadowOf(mNotifications).getNotification((int) shown).contentIntent).getSavedIntent();
		assertEquals(game, tap.getComponent());
		long pending = mManager.scheduleNotification("c", "d", 0, null, when, true);
		// Title and content may be left out.
		long untitled = mManager.scheduleNotification(null, null, 0, null, when, true);

		// Covers three states: one already posted, one still pending, and one with no title or
		// text.
		mManager.cancelNotification(shown);
		mManager.cancelNotification(pending);
		mManager.cancelNotification(untitled);

		// Cancelling removes the alarm, the stored record and any posted notification alike.
		assertNull(mAlarms.peekNextScheduledAlarm());
		assertEquals(0, storedRecords());
		assertEquals(0, shadowOf(mNotifications).size());
	}

	@Test
	public void generatedIdsCountDownAndSurviveARestart() throws Exception
	{
		// Two ids generated in a row: the second is one less than the first and is negative.
		long first = mManager.scheduleNotification("a", "b", 0, null, System.currentTimeMillis() + 60000, true);
		long second = mManager.scheduleNotification("a", "b", 0, null, System.currentTimeMillis() + 60000, true);
		assertEquals(first - 1, second);
		assertTrue(second < 0);

		// Writing, dropping and reloading the settings stands for a process restart. The stored
		// sequence is the next id to hand out, so if second were -2 the stored value would be -3.
		bfgSettings.write();
		SdkTestSupport.restartSettings();
		bfgSettings.initialize();
		assertEquals(second - 1, bfgSettings.getLong("local_notification_sequence_id", 0));
	}

	@Test
	public void bootInAProcessWhereTheGameNeverStartedReArmsEveryStoredAlarm()
	{
		long later = System.currentTimeMillis() + 60000;
		long missed = System.currentTimeMillis() - 60000;
		mManager.scheduleNotification("future", "x", 0, null, later, true);
		mManager.scheduleNotification("missed", "y", 0, null, missed, true);
		// The device restarts: no alarms, and nothing in memory until the boot broadcast arrives.
		while (mAlarms.getNextScheduledAlarm() != null) {
		}
		// Settings, their initialized flag and the manager singleton are all reset, so the boot
		// broadcast is the only thing that can rebuild them.
		SdkTestSupport.restartSettings();
		setStaticField(bfgSettings.class, "sIsInitialized", false);
		setStaticField(bfgLocalNotificationManager.class, "sSharedInstance", null);

		// Restricting the broadcast to this package delivers it to the app's own receiver.
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mContext.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		// A time already past is set as it is, and AlarmManager fires it at once.
		assertEquals(missed, mAlarms.getNextScheduledAlarm().getTriggerAtMs());
		assertEquals(later, mAlarms.getNextScheduledAlarm().getTriggerAtMs());
	}
}
