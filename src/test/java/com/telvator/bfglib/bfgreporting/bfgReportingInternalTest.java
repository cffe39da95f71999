/*
 * Drives the SDK through a started game activity and checks which telemetry events reporting
 * sends, and what their JSON data holds, by calling awaitBody with an event path and a text the
 * test itself put into that event, such as the session id, a SKU or a comment. One test runs a
 * whole session from start to pause and stop, with install, rating, tracking and survey calls in
 * between. The other answers the purchase path with 400 and checks the purchase-error and
 * generic-error events.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.bfgEventReporterTest.awaitBody;
import static com.telvator.bfglib.bfgreporting.bfgEventReporterTest.sendPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgAppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class bfgReportingInternalTest
{
	@Test
	public void aSessionIsReportedFromStartToEndWithItsStatistics() throws Exception
	{
		ActivityController<?> game = SdkTestSupport.start();
		// The id is read only after start, so the start and end events of this one session can be
		// picked out by it.
		String sessionId = bfgSettings.getString("session_id", "");
		assertEquals("launch", awaitBody("/telemetry/bfgSessionStart/v1/", sessionId).getJSONObject("data").getString("sessionStartType"));

		bfgReporting.sharedInstance().logInstallEvent();
		bfgReporting.sharedInstance().recordGDNNotShown();
		bfgReporting.sharedInstance().recordGDNNotShown();
		bfgReportingInternal.updateRatingType("later");
		bfgInterstitialTrackingParams tracking = new bfgInterstitialTrackingParams();
		tracking.channelSourceId = "trackedChannel";
		bfgReporting.sharedInstance().logTracking(tracking);
		bfgReporting.sharedInstance().sendSurveyData(false, true, false, "surveyComment");
		// Pausing and stopping the activity ends the session, so the end and stats events are
		// awaited only after this.
		game.pause().stop();

		assertEquals("FAS", awaitBody("/telemetry/bfgSessionEnd/v1/", sessionId).getJSONObject("data").getString("sessionEndEvent"));
		JSONObject stats = awaitBody("/telemetry/bfgSdkStats/v1/", sessionId).getJSONObject("data");
		assertEquals("later", stats.getString("ratingType"));
		// Two recordGDNNotShown calls were made above, so the count is checked as at least two
		// rather than exactly two.
		assertTrue(stats.getInt("gdnNotShown") >= 2);
		awaitBody("/telemetry/bfgInstall/v1/", sessionId);
		// Once the install event has been sent, the first-launch flag reads false.
		assertFalse(bfgAppUtils.isFirstLaunchSession());
		awaitBody("/telemetry/bfgTracking/v1/", "trackedChannel");
		assertEquals(1, awaitBody("/telemetry/bfgSurvey/v1/", "surveyComment").getJSONObject("data").getInt("noReward"));
	}

	@Test
	public void purchaseErrorsAndOtherErrorsAreReported() throws Exception
	{
		// The 400 answer is set before start, so the purchase sent by sendPurchase below is
		// rejected and reported as a purchase error.
		SdkTestSupport.server().answer("/telemetry/purchase/", 400, "{\"result\":\"bad request\"}");
		SdkTestSupport.start();
		// The 6 and 5 given here are what the event checked below must carry as errorCode and
		// stage.
		bfgReporting.sharedInstance().logPurchaseError(6, -1, 5, "received.sku", "expected.sku");
		Hashtable<String, Object> details = new Hashtable<>();
		details.put("message", "reportedProblem");
		bfgReporting.sharedInstance().logGenericError("interstitialError", details);
		sendPurchase("rejected.sku");

		JSONObject purchaseError = awaitBody("/telemetry/bfgPurchaseError/v1/", "received.sku").getJSONObject("data");
		assertEquals(6, purchaseError.getInt("errorCode"));
		assertEquals(5, purchaseError.getInt("stage"));
		assertEquals("expected.sku", purchaseError.getString("requestedProductId"));
		assertEquals("interstitialError", awaitBody("/telemetry/bfgError/v1/", "reportedProblem").getJSONObject("data").getString("eventName"));
		// The rejected purchase carries code 9 and stage 6, which the SDK chooses itself since the
		// test passes no codes for it.
		JSONObject rejected = awaitBody("/telemetry/bfgPurchaseError/v1/", "rejected.sku").getJSONObject("data");
		assertEquals(9, rejected.getInt("errorCode"));
		assertEquals(6, rejected.getInt("stage"));
	}
}
