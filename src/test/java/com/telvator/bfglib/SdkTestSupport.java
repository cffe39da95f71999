package com.telvator.bfglib;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the SDK under Robolectric the way a game does, with its servers replaced by the stand-in
 * server. Other areas' tests use it:
 *
 * <pre>
 * SdkTestSupport.server().answer("/my/endpoint/", 200, "{...}");
 * ActivityController&lt;ExampleGameActivity&gt; game = SdkTestSupport.start(extraOverrides);
 * SdkTestSupport.runUntil("what is awaited", () -&gt; condition);
 * </pre>
 *
 * Every start builds a new game activity and a new bfgManager (so its first resume is a cold
 * start, with no activity launch pending from an earlier test), saves the settings store and
 * loads it again through the new context (whose files are the test's own), monitors
 * connectivity from the new context and builds a new startup alert UI; the requests and the
 * placement suppression of the earlier start are dropped. Each test has its own stand-in server.
 * Other singletons live on for the whole test JVM.
 */
public final class SdkTestSupport
{
	/** Startup settings path; the server answers it with startupSettingsJson(). */
	public static final String STARTUP_SETTINGS_PATH = "/startup/settings/v1/";
	/** Time server path: any answer carries the Date header. */
	public static final String TIME_PATH = "/time/";

	private static StandInServer sServer;
	private static Application sServerApplication;

	private SdkTestSupport()
	{
	}

	/**
	 * The stand-in server of the running test (Robolectric gives each test its own application),
	 * started on first use, so no test finds the answers that an earlier one set.
	 */
	public static synchronized StandInServer server()
	{
		if (sServer == null || sServerApplication != RuntimeEnvironment.getApplication())
		{
			if (sServer != null)
			{
				sServer.stop();
			}
			try
			{
				sServer = StandInServer.start();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			sServerApplication = RuntimeEnvironment.getApplication();
			sServer.answer(STARTUP_SETTINGS_PATH, 200, startupSettingsJson());
			sServer.answer(TIME_PATH, 200, "");
		}
		return sServer;
	}

	/** Valid startup settings for this app. */
	public static String startupSettingsJson()
	{
		return "{\"bundleId\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "\",\"appStore\":\"google\","
				+ "\"appStoreId\":\"standin-app-id\",\"reportingPercentage\":100}";
	}

	/** The override settings that point the SDK at the stand-in server: every *_serverdomain key. */
	public static Hashtable<String, Object> serverOverrides()
	{
		Hashtable<String, Object> overrides = new Hashtable<>();
		overrides.put(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, server().url());
		overrides.put(bfgSettings.BFG_SETTING_GDPR_URL_DOMAIN_DBG, server().url());
		overrides.put("time_serverdomain", server().url() + TIME_PATH);
		overrides.put("kontagent_serverdomain", server().url());
		overrides.put("support_serverdomain", server().url());
		overrides.put("game_token_serverdomain", server().url());
		return overrides;
	}

	public static ActivityController<ExampleGameActivity> start()
	{
		return start(new Hashtable<String, Object>());
	}

	/**
	 * Starts the SDK through the example game (created, started and resumed), with the server
	 * overrides plus the given override settings, which win over the SDK's settings.
	 */
	public static ActivityController<ExampleGameActivity> start(Map<String, Object> extraOverrides)
	{
		Hashtable<String, Object> overrides = serverOverrides();
		overrides.putAll(extraOverrides);
		bfgSettings.setTestOverrideSettings(bfgSettings.writeToJSON(overrides));
		// Every device has an Android id; Robolectric's has none unless the test gave one.
		if (Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID) == null)
		{
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e7d2b4c61");
		}
		if (bfgManager.sSharedInstance != null)
		{
			// A test may have dropped the settings (restartSettings) and not loaded them again.
			if (getStaticField(bfgSettings.class, "sSharedInstance") != null)
			{
				bfgSettings.write();
			}
			NSNotificationCenter.RemoveObserver(bfgManager.sSharedInstance);
			NSNotificationCenter.RemoveObserver(bfgTimeManager.sharedInstance());
			bfgManager.sSharedInstance = null;
			restartSettings();
			setStaticField(bfgConnectivity.class, "sConnectivityReceiver", null);
			setStaticField(bfgManagerInternal.class, "sActivitiesWaitingToLaunch", new HashMap<String, Object>());
			bfgManagerInternal.setIsShowingNonBfgActivity(false);
			// An alert left open by an earlier test would hold back every later one.
			NSNotificationCenter.RemoveObserver(getStaticField(bfgNotificationUI.class, "sSharedInstance"));
			setStaticField(bfgNotificationUI.class, "sSharedInstance", null);
			// Placements are free at a process start, with none deferred.
			setStaticField(bfgPlacementsInternal.class, "sSuppressed", false);
			((Map<?, ?>) getStaticField(bfgPlacementsInternal.class, "sDeferred")).clear();
		}
		return Robolectric.buildActivity(ExampleGameActivity.class).setup();
	}

	/** Waits until the settings writes asked for so far are on disk. */
	private static void waitForSettingsWrites()
	{
		CountDownLatch written = new CountDownLatch(1);
		bfgUtils.runTaskSequentiallyOnBackgroundThread(written::countDown);
		try
		{
			if (!written.await(10, TimeUnit.SECONDS))
			{
				throw new AssertionError("The settings were not written");
			}
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits for the settings writes asked for so far, then drops the settings store from memory and
	 * the requests in flight, as a process restart does; the next bfgSettings.initialize loads the
	 * settings from disk again.
	 */
	public static void restartSettings()
	{
		waitForSettingsWrites();
		dropRequests();
		NSNotificationCenter.RemoveObserver(getStaticField(bfgSettings.class, "sSharedInstance"));
		setStaticField(bfgSettings.class, "sSharedInstance", null);
		setStaticField(bfgSettings.class, "mContext", null);
	}

	/**
	 * Cancels the requests of the SDK's current Volley queue and stops it, as a process restart
	 * ends them: no answer to an earlier start reaches the next one.
	 */
	private static void dropRequests()
	{
		bfgVolley volley = getStaticField(bfgVolley.class, "sInstance");
		if (volley != null)
		{
			RequestQueue queue = volley.getRequestQueue();
			queue.cancelAll(request -> true);
			queue.stop();
		}
	}

	/** Runs the SDK until it starts an activity of the class, and returns that activity set up from its intent. */
	public static <T extends Activity> ActivityController<T> awaitActivity(Class<T> activityClass)
	{
		List<Intent> started = new ArrayList<>();
		runUntil("the " + activityClass.getSimpleName(), () -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && activityClass.getName().equals(intent.getComponent().getClassName()))
			{
				started.add(intent);
			}
			return !started.isEmpty();
		});
		return Robolectric.buildActivity(activityClass, started.get(0)).setup();
	}

	/** The settings file as it is on disk, or "" before it is written. */
	public static String settingsFile()
	{
		try
		{
			return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("bfglib_settings").toPath()));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Runs the main looper (and lets background threads and the stand-in server work) until the
	 * condition holds; fails after 20 seconds.
	 */
	public static void runUntil(String what, BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > deadline)
			{
				throw new AssertionError("Timed out waiting for " + what);
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
