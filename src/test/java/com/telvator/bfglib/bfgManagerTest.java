/*
 * Exercises bfgManager lifecycle behavior through Robolectric activity controllers and a Posted
 * observer of notification names. The tests cover foreground tracking across an SDK activity,
 * session start after unlocking, acceptance and persistence of startup settings served by the test
 * server, connectivity loss, nested pause counting, main-thread posting and keyboard hiding on
 * pause. Each test replaces mPosted with an observer for the names it needs, and the @After method
 * unregisters it.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerTest
{
	/**
	 * Default observer with no names, so forgetObserver always has something to remove even in
	 * tests that never replace it.
	 */
	private Posted mPosted = new Posted();

	@After
	public void forgetObserver()
	{
		// Unregisters the observer so it does not receive posts from later tests.
		NSNotificationCenter.RemoveObserver(mPosted);
	}

	@Test
	public void anSdkActivityKeepsTheAppInTheForegroundUntilItStops()
	{
		mPosted = new Posted("bfg_app_pause");
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		bfgManager.sharedInstance().showView(bfgActivity.class);
		// The launch intent the game asked for, reused to build the SDK activity as the system
		// would.
		Intent launch = shadowOf(game.get()).getNextStartedActivity();

		// The game stops while the SDK activity is running, and this does not count as leaving the
		// app.
		game.pause().stop();
		ActivityController<bfgActivity> sdkActivity = Robolectric.buildActivity(bfgActivity.class, launch).setup();
		assertFalse(mPosted.names().contains("bfg_app_pause"));

		// Only when the SDK activity stops too is bfg_app_pause posted.
		sdkActivity.pause().stop();
		assertTrue(mPosted.names().contains("bfg_app_pause"));
	}

	@Test
	public void unlockingTheScreenStartsTheSessionWithTheResumedActivity()
	{
		mPosted = new Posted("bfg_session_start");
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		// Waits for the first session start so that the count below starts from one.
		SdkTestSupport.runUntil("the first session", () -> mPosted.names().size() == 1);
		game.pause().stop();
		KeyguardManager keyguard = (KeyguardManager) game.get().getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode means the lock screen is up, and resuming under it must not start
		// a session.
		shadowOf(keyguard).setInRestrictedInputMode(true);
		game.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mPosted.names().size());

		shadowOf(keyguard).setInRestrictedInputMode(false);
		// ACTION_USER_PRESENT signals the unlock, and the session that follows is recorded as a
		// "resume".
		game.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		SdkTestSupport.runUntil("the session after unlocking", () -> mPosted.names().size() == 2);
		assertEquals("resume", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);
	}

	/**
	 * Startup settings JSON with the given bundle and store ids, one tracking vendor with an api
	 * key, and one notification that is open from 2020 to 2099.
	 */
	private static String startupSettings(String bundleId, String appStoreId)
	{
		return "{\"bundleId\":\"" + bundleId + "\",\"appStore\":\"google\",\"appStoreId\":\"" + appStoreId + "\","
				+ "\"tracking\":[{\"vendor\":\"kontagent\",\"setting\":{\"api_key1\":\"key-1\"}}],"
				+ "\"notification\":[{\"message_id\":7,\"language\":\"en\",\"title\":\"Hello\","
				+ "\"start_datetime\":\"2020-01-01T00:00:00+0000\",\"end_datetime\":\"2099-01-01T00:00:00+0000\","
				+ "\"last_modified_datetime\":\"2020-01-01T00:00:00+0000\"}]}";
	}

	@Test
	public void startupSettingsForThisAppAreStoredAndSurviveARestart()
	{
		mPosted = new Posted(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED);
		// The bundle id belongs to another app, so the response is logged as discarded, the store
		// id is not stored and no update is posted.
		SdkTestSupport.server().answer(SdkTestSupport.STARTUP_SETTINGS_PATH, 200, startupSettings("com.other.game", "refused-id"));
		SdkTestSupport.start();
		SdkTestSupport.runUntil("the refusal", () -> ShadowLog.getLogsForTag("bfgManager").stream().anyMatch(item -> item.msg.startsWith("Discarding JSON")));
		// Idles after the refusal appears so that any follow-up posts would have run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("refused-id", bfgSettings.getString("app_store_id", null));
		assertTrue(mPosted.names().isEmpty());

		// Now the bundle id matches this app, so the settings are accepted.
		SdkTestSupport.server().answer(SdkTestSupport.STARTUP_SETTINGS_PATH, 200, startupSettings(bfgUtils.getAppIdentifier(), "app-42"));
		SdkTestSupport.start();
		mPosted.await(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED);
		// Each tracking vendor's setting is stored under the vendor name.
		assertEquals("key-1", ((Hashtable<?, ?>) bfgSettings.get("kontagent")).get("api_key1"));

		// Reloading after a restart shows that the values were persisted, with notifications read
		// back as bfgStartupNotificationParams.
		SdkTestSupport.restartSettings();
		bfgSettings.initialize();
		assertEquals("app-42", bfgSettings.getString("app_store_id", null));
		List<?> notifications = (List<?>) bfgSettings.get("notification");
		assertEquals(7, ((bfgStartupNotificationParams) notifications.get(0)).getMessageId());
	}

	@Test
	public void losingTheConnectionIsPostedAndAlerted()
	{
		mPosted = new Posted(bfgConnectivity.BFG_CONNECTIVITY_CHANGED_NOTIFICATION);
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		assertTrue(bfgManager.sharedInstance().checkForInternetConnection(false));

		ConnectivityManager connectivity = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity broadcast report no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		game.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(bfgConnectivity.BFG_CONNECTIVITY_CHANGED_NOTIFICATION), mPosted.names());
		assertEquals(bfgReachability.BFG_NETWORK_NOT_REACHABLE, bfgReachability.reachabilityForInternetConnection());
		assertFalse(bfgManager.sharedInstance().checkForInternetConnection(true));

		// The alert uses the no_connection string.
		bfgManager.sharedInstance().showAlert(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(game.get().getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void nestedPausesReachTheGameOnce()
	{
		SdkTestSupport.start();
		final List<String> calls = new ArrayList<>();
		bfgManagerPauseResumeDelegate delegate = new bfgManagerPauseResumeDelegate()
		{
			@Override
			public void bfgManagerShouldPauseGame()
			{
				calls.add("pause");
			}

			@Override
			public void bfgManagerShouldResumeGame()
			{
				calls.add("resume");
			}
		};
		bfgManager.addPauseResumeDelegate(delegate);
		// Pauses nest: after two pauses and one resume the app is still paused, and the delegate
		// hears only the outer pause and the final resume.
		bfgManager.pauseApp();
		bfgManager.pauseApp();
		bfgManager.resumeApp();
		assertTrue(bfgManager.isPaused());
		bfgManager.resumeApp();
		assertFalse(bfgManager.isPaused());
		assertEquals(Arrays.asList("pause", "resume"), calls);
	}

	@Test
	public void postedRunnablesRunOnTheMainThreadInTime()
	{
		SdkTestSupport.start();
		final List<String> ran = new ArrayList<>();
		// postRunnable runs at once on the calling thread, post runs when the main looper idles,
		// and postDelayed waits 500 ms.
		bfgManager.postDelayed(() -> ran.add("delayed"), 500);
		bfgManager.post(() -> ran.add("posted"));
		bfgManager.postRunnable(() -> ran.add("on the game's thread"));
		assertEquals(Arrays.asList("on the game's thread"), ran);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("on the game's thread", "posted"), ran);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(3, ran.size());
	}

	@Test
	public void pausingHidesTheKeyboardUnlessTheGameKeepsIt()
	{
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) game.get().getSystemService(Context.INPUT_METHOD_SERVICE));
		bfgManager.showSoftKeyboard(game.get());
		assertTrue(keyboard.isSoftInputVisible());
		// Pausing the activity hides the soft keyboard by default.
		game.pause();
		assertFalse(keyboard.isSoftInputVisible());

		game.resume();
		bfgManager.showSoftKeyboard(game.get());
		// Once automatic closing is turned off for this activity, a pause leaves the keyboard
		// showing.
		bfgManagerInternal.disableAutoKeyboardClosing(game.get());
		game.pause();
		assertTrue(keyboard.isSoftInputVisible());
	}
}
