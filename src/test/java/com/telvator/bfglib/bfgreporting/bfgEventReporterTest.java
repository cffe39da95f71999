/*
 * Checks how reported events reach the event server and what happens to them when a send fails.
 * Recorder collects events posted through the notification center, and awaitBody and body poll the
 * test server's recorded requests. The tests configure server answers before SDK start, then drive
 * sends and wait on notifications, server requests or the saved queue. awaitBody and the queue
 * helpers are also used by the other reporting tests.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgEventReporterTest
{
	/**
	 * Success reply body, used to switch an endpoint back to answering normally after it was set
	 * to fail.
	 */
	static final String OK = "{\"result\":\"ok\"}";

	/** Keeps the events carried by the notifications it observes. */
	public static class Recorder
	{
		/**
		 * A copy-on-write list lets has() iterate while notifications are still adding events.
		 */
		final List<bfgReportableEvent> events = new CopyOnWriteArrayList<>();

		public void onNotification(NSNotification notification)
		{
			events.add((bfgReportableEvent) notification.getObject());
		}

		static Recorder observe(String notificationName)
		{
			Recorder recorder = new Recorder();
			// The observer method is given to the center by name, so this string has to stay in
			// step with onNotification.
			NSNotificationCenter.AddObserver(recorder, "onNotification", notificationName, null);
			return recorder;
		}

		/**
		 * Matches on the event's JSON text, so any field value such as a product id or error name
		 * can be used as the fragment.
		 */
		boolean has(String fragment)
		{
			for (bfgReportableEvent event : events)
			{
				if (event.toJsonString().contains(fragment))
				{
					return true;
				}
			}
			return false;
		}
	}

	/** The body of the first request under path that contains fragment, once the server has it. */
	static JSONObject awaitBody(String path, String fragment) throws Exception
	{
		// Polls until a matching body exists, then fetches it again to parse it, because the
		// condition only reports whether it has arrived.
		SdkTestSupport.runUntil(path + " with " + fragment, () -> body(path, fragment) != null);
		return new JSONObject(body(path, fragment));
	}

	/**
	 * Returns the first matching request body under the path, or null while none has arrived yet.
	 */
	static String body(String path, String fragment)
	{
		for (StandInServer.Request request : SdkTestSupport.server().requests(path))
		{
			if (request.body.contains(fragment))
			{
				return request.body;
			}
		}
		return null;
	}

	/** Sends a purchase event for the product to the purchase endpoint at once, queued until it is answered. */
	static void sendPurchase(String productId)
	{
		bfgMTSWrapperParams report = new bfgMTSWrapperParams();
		// Defaults are filled in first, so the event type and data set next are not replaced by
		// them.
		report.populateWithDefaultValues();
		report.eventType = "purchase";
		bfgPurchaseParams purchase = new bfgPurchaseParams();
		purchase.productId = productId;
		report.data = purchase;
		// The endpoint pair resolves to the server path /telemetry/purchase/v1/, which is what the
		// purchase test awaits.
		bfgReporting.sharedInstance().sendEventImmediately(report, bfgReporting.urlForEndpoint("/telemetry", "/purchase/v1/"), true);
	}

	/**
	 * The custom event is expected under the fixed event name gameplay, with the value 3 and the
	 * extra data keys inside eventData. The null level leaves no level key at all.
	 */
	@Test
	public void gameCustomEventsAndRewardedVideosReachTheEventServer() throws Exception
	{
		SdkTestSupport.start();
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("coins", 5);
		assertTrue(bfgGameReporting.sharedInstance().logCustomEvent("bonusCollected", 3, null, null, "shop", null, data));
		bfgGameReporting.sharedInstance().logRewardedVideoSeenWithProvider("AdNet", "Level End");

		JSONObject custom = awaitBody("/telemetry/bfgCustom/v1/", "bonusCollected");
		assertEquals("bfgCustom", custom.getString("eventType"));
		JSONObject customData = custom.getJSONObject("data");
		assertEquals("gameplay", customData.getString("eventName"));
		JSONObject values = customData.getJSONObject("eventData");
		assertEquals(3, values.getInt("value"));
		assertEquals(5, values.getInt("coins"));
		assertEquals("shop", values.getString("details2"));
		assertFalse(values.has("level"));

		JSONObject video = awaitBody("/telemetry/bfgCustom/v1/", "rewardedVideo").getJSONObject("data").getJSONObject("eventData");
		// Provider and location are expected in lower case: "AdNet" becomes "adnet" and "Level
		// End" becomes "level end".
		assertEquals("adnet", video.getString("provider"));
		assertEquals("level end", video.getString("videoLocation"));
	}

	@Test
	public void aRejectedEventIsDroppedAndAnUnansweredOneIsSentAgainWhenConnectivityReturns() throws Exception
	{
		// Server answers are set before start: a 400 for errors counts as a rejection and a 503
		// for surveys leaves the event unanswered.
		StandInServer server = SdkTestSupport.server().answer("/telemetry/bfgError/", 400, "{\"result\":\"bad request\"}").answer("/telemetry/bfgSurvey/", 503, "{}");
		Recorder failed = Recorder.observe("reporting_event_failed");
		Recorder succeeded = Recorder.observe("reporting_event_succeeded");
		SdkTestSupport.start();

		bfgReporting.sharedInstance().logGenericError("rejectedError", new Hashtable<String, Object>());
		SdkTestSupport.runUntil("the rejected event", () -> failed.has("rejectedError"));
		bfgReporting.sharedInstance().sendSurveyData(true, false, false, "unansweredSurvey");
		SdkTestSupport.runUntil("the unanswered event", () -> failed.has("unansweredSurvey"));
		// Only the unanswered event stays in the persisted queue. The rejected one is dropped even
		// though both posted the failure notification.
		assertFalse(savedQueue().contains("rejectedError"));
		assertTrue(savedQueue().contains("unansweredSurvey"));

		server.answer("/telemetry/bfgSurvey/", 200, OK);
		// The connectivity-change notification is what makes the queue resend. The survey path now
		// answers 200, so the resend succeeds.
		NSNotificationCenter.PostNotification(NSNotification.notificationWithName("BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null), 0);
		SdkTestSupport.runUntil("the event sent again", () -> succeeded.has("unansweredSurvey"));
		assertFalse(savedQueue().contains("unansweredSurvey"));
		// The rejected error was sent exactly once, so it was not retried along with the queue.
		assertEquals(1, server.requests("/telemetry/bfgError/").stream().filter(r -> r.body.contains("rejectedError")).count());
	}

	@Test
	public void aSavedPurchaseEventIsSentAfterARestartWithItsPurchaseData() throws Exception
	{
		// The 503 keeps the purchase queued, so it can be restored by the second start.
		SdkTestSupport.server().answer("/telemetry/purchase/", 503, "{}");
		SdkTestSupport.start();
		sendPurchase("restart.sku");
		awaitBody("/telemetry/purchase/v1/", "restart.sku");
		// The test waits until the queue is written to the settings file, because a restart only
		// restores what was saved to disk.
		SdkTestSupport.runUntil("the saved queue on disk", () -> SdkTestSupport.settingsFile().contains("restart.sku"));

		SdkTestSupport.server().answer("/telemetry/purchase/", 200, OK);
		Recorder succeeded = Recorder.observe("reporting_event_succeeded");
		// The second start reloads the saved queue and resends it, now to a 200 answer.
		SdkTestSupport.start();
		SdkTestSupport.runUntil("the restored event answered", () -> succeeded.has("restart.sku"));
		// The restored event's params data must come back as a bfgPurchaseParams object, not only
		// as JSON text.
		Object data = succeeded.events.stream().filter(e -> e.toJsonString().contains("restart.sku")).findFirst().get().getParams().data;
		assertEquals("restart.sku", ((bfgPurchaseParams) data).productId);
	}

	/**
	 * Reads the persisted event queue from settings, or an empty string when nothing was saved.
	 */
	static String savedQueue()
	{
		return bfgSettings.getString("mtsEventQueue", "");
	}
}
