/*
 * Checks the server-time correction made by bfgTimeManager. At start the manager sends a HEAD
 * request to the time path and posts NOTIFICATION_DID_UPDATE. A stored delta makes adjustedNowMs
 * trail the device clock, and the next resume replaces that delta with one taken from the server's
 * answer. The test also checks the first-launch date kept in the history setting and the count of
 * days since it.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgTimeManagerTest
{
	private static final long HOUR_MS = 3600000L;

	@Test
	public void theServerDateReplacesAStaleClockDeltaOnResume()
	{
		Posted updates = new Posted(bfgTimeManager.NOTIFICATION_DID_UPDATE);
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start();
		// Waits for the first update post, which follows the server's answer at start.
		SdkTestSupport.runUntil("the first server time", () -> updates.names().size() == 1);
		List<StandInServer.Request> requests = SdkTestSupport.server().requests(SdkTestSupport.TIME_PATH);
		// The last request to the time path is a HEAD, so the server time must come from the
		// response headers, since a HEAD response has no body.
		assertEquals("HEAD", requests.get(requests.size() - 1).method);

		// A launch that had stored a device clock one hour ahead of the server.
		NSNotificationCenter.RemoveObserver(bfgTimeManager.sharedInstance());
		bfgSettings.set("time_manager_delta", HOUR_MS);
		bfgTimeManager.initialize();
		// A delta of 3600000 ms makes adjusted time equal device time minus one hour, within one
		// second.
		assertEquals(System.currentTimeMillis() - HOUR_MS, bfgTimeManager.adjustedNowMs(), 1000);

		game.pause().stop();
		game.start().resume();
		// Resuming the game asks the server again; the second post marks that the answer has
		// arrived.
		SdkTestSupport.runUntil("the server time after resuming", () -> updates.names().size() == 2);
		// The server answers with the test machine's own time, so the new delta is near zero and
		// the result matches device time within two seconds.
		assertEquals(System.currentTimeMillis(), bfgTimeManager.adjustedNowMs(), 2000);
		NSNotificationCenter.RemoveObserver(updates);

		bfgTimeManager time = bfgTimeManager.sharedInstance();
		long firstLaunch = time.getFirstLaunchDateTime();
		// The first-launch date is stored under the epoch key of the history table in settings.
		assertEquals(firstLaunch, ((Hashtable<?, ?>) bfgSettings.get(bfgTimeManager.HISTORY_KEY)).get(bfgTimeManager.HISTORY_EPOCH_KEY));
		// 36 hours after the first launch counts as 1 day, so partial days are dropped: 36 / 24 =
		// 1.5 becomes 1.
		assertEquals(1, time.getDaysSinceFirstLaunch(firstLaunch + 36 * HOUR_MS));
	}
}
