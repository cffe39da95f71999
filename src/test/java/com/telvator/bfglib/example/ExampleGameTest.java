/*
 * Plays the example game through a cold session and a warm one, recording the SDK's notifications
 * in Posted and reading its log lines from ShadowLog. The first six NOTIFICATIONS are awaited
 * during startup, and bfg_app_pause is awaited after pause and stop. The second session is
 * recognised by a bfg_session_start that comes after the first pause. The test checks the session
 * start type of each session, the stored app store id, the game_playtime setting and the order of
 * the log messages, and prints a summary only when asked.
 */
package com.telvator.bfglib.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.Posted;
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
import java.util.List;

/**
 * Runs the example game under Robolectric: create, start, resume, pause, stop, then start and
 * resume again. With -Dbfg.example.print=true it prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest
{
	/**
	 * Order matters: the first six names are those awaited at startup, and bfg_app_pause, awaited
	 * after the pause, comes last.
	 */
	private static final List<String> NOTIFICATIONS = Arrays.asList("bfg_app_resume", "bfg_session_start",
			"BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED,
			bfgTimeManager.NOTIFICATION_DID_UPDATE, "bfg_session_after_startup", "bfg_app_pause");

	@Test
	public void theGameStartsTheSdkAndPlaysAColdAndAWarmSession()
	{
		// Posted is created before start, so it catches notifications from the first launch
		// onward.
		final Posted posted = new Posted(NOTIFICATIONS.toArray(new String[0]));

		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
		assertTrue(bfgManager.isInitialized());
		SdkTestSupport.runUntil("the startup settings, the server time and the end of startup",
				() -> posted.names().containsAll(NOTIFICATIONS.subList(0, 6)));
		assertEquals("launch", manager.sessionStartType);
		assertEquals("standin-app-id", bfgSettings.getString("app_store_id", null));

		game.pause().stop();
		posted.await("bfg_app_pause");
		// After pause and stop, game_playtime must be set.
		assertNotNull(bfgSettings.get("game_playtime"));

		game.start().resume();
		// The first bfg_session_start comes before the pause, so only a later one, found with
		// lastIndexOf, marks the warm session.
		SdkTestSupport.runUntil("the second session", () -> posted.names().lastIndexOf("bfg_session_start") > posted.names().indexOf("bfg_app_pause"));
		assertEquals("resume", manager.sessionStartType);
		List<String> said = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			// Only messages with the BFG SDK prefix are kept, and the prefix is cut off before
			// they are compared.
			if (item.msg.startsWith("BFG SDK - "))
			{
				said.add(item.msg.substring("BFG SDK - ".length()));
			}
		}
		assertTrue(said.contains("Application resumed: cold start"));
		// The warm-start message must come after the pause message in the log.
		assertTrue(said.indexOf("Application paused.") < said.indexOf("Application resumed: warm start"));
		// Removing the observer stops Posted from recording anything more before the summary is
		// printed.
		NSNotificationCenter.RemoveObserver(posted);

		if (Boolean.getBoolean("bfg.example.print"))
		{
			System.out.println("What the SDK said:");
			for (String line : said)
			{
				System.out.println("  " + line);
			}
			System.out.println("Notifications it posted: " + posted.names());
			System.out.println("Last session start type: " + manager.sessionStartType + ", play session " + manager.playSessionId);
			System.out.println("Server time: " + bfgTimeManager.sharedInstance().adjustedDate() + " (device clock ahead by "
					+ bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds() + " ms)");
		}
	}
}
