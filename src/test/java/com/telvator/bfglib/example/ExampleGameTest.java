package com.telvator.bfglib.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs the example game under Robolectric: create, start, resume, pause, stop, then start and
 * resume again. With -Dbfg.example.print=true it prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest
{
	private static final List<String> NOTIFICATIONS = Arrays.asList("bfg_app_resume", "bfg_session_start",
			"BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED,
			bfgTimeManager.NOTIFICATION_DID_UPDATE, "bfg_session_after_startup", "bfg_app_pause");

	/** Notes the SDK's notifications, as a game's observer does. */
	public static class Observer
	{
		final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

		public void onNotification(NSNotification notification)
		{
			posted.add(notification.getName());
		}
	}

	@Test
	public void theGameStartsTheSdkAndPlaysAColdAndAWarmSession()
	{
		final Observer observer = new Observer();
		for (String name : NOTIFICATIONS)
		{
			NSNotificationCenter.AddObserver(observer, "onNotification", name, null);
		}

		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
		assertTrue(bfgManager.isInitialized());
		SdkTestSupport.runUntil("the startup settings, the server time and the end of startup",
				() -> observer.posted.containsAll(NOTIFICATIONS.subList(0, 6)));
		assertEquals("launch", manager.sessionStartType);
		assertEquals("standin-app-id", bfgSettings.getString("app_store_id", null));

		game.pause().stop();
		SdkTestSupport.runUntil("the app going to the background", () -> observer.posted.contains("bfg_app_pause"));
		assertNotNull(bfgSettings.get("game_playtime"));

		game.start().resume();
		SdkTestSupport.runUntil("the second session", () -> observer.posted.lastIndexOf("bfg_session_start") > observer.posted.indexOf("bfg_app_pause"));
		assertEquals("resume", manager.sessionStartType);
		List<String> said = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg.startsWith("BFG SDK - "))
			{
				said.add(item.msg.substring("BFG SDK - ".length()));
			}
		}
		assertTrue(said.contains("Application resumed: cold start"));
		assertTrue(said.indexOf("Application paused.") < said.indexOf("Application resumed: warm start"));
		NSNotificationCenter.RemoveObserver(observer);

		if (Boolean.getBoolean("bfg.example.print"))
		{
			System.out.println("What the SDK said:");
			for (String line : said)
			{
				System.out.println("  " + line);
			}
			System.out.println("Notifications it posted: " + observer.posted);
			System.out.println("Last session start type: " + manager.sessionStartType + ", play session " + manager.playSessionId);
			System.out.println("Server time: " + bfgTimeManager.sharedInstance().adjustedDate() + " (device clock ahead by "
					+ bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds() + " ms)");
		}
	}
}
