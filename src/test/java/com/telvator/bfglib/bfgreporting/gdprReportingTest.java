/*
 * Checks that a consent event is posted to the package's consent-reporting path and is kept while
 * the server answers 503. It checks that the event is sent again once the server answers 200 and a
 * connectivity change is posted. The posted body must carry the action and the current session id,
 * and after the successful answer the event must leave the gdprEventQueue setting.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.bfgEventReporterTest.awaitBody;
import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class gdprReportingTest
{
	@Test
	public void aConsentEventIsPostedAndSentAgainWhenConnectivityReturns() throws Exception
	{
		String path = "/consent-reporting/mobile/v1/" + RuntimeEnvironment.getApplication().getPackageName();
		// The 503 answer is set before start, so the first post of the event fails.
		StandInServer server = SdkTestSupport.server().answer("/consent-reporting/", 503, "{}");
		SdkTestSupport.start();
		gdprReporting.getInstance().reportEvent("policy-retried", gdprReportingData.ACTION_ACCEPTED);

		JSONObject event = awaitBody(path, "policy-retried");
		assertEquals("accepted", event.getString("action"));
		assertEquals(bfgSettings.getString("session_id", ""), event.getString("sessionId"));
		server.answer("/consent-reporting/", 200, "");
		SdkTestSupport.runUntil("the event sent again", () -> {
			// The connectivity notification is posted on every poll, so a resend can be set off
			// again until a second request for this event is seen.
			NSNotificationCenter.PostNotification(NSNotification.notificationWithName("BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null), 0);
			return server.requests(path).stream().filter(r -> r.body.contains("policy-retried")).count() >= 2;
		});
		// The event must leave the queue setting only once it has been answered with 200.
		SdkTestSupport.runUntil("the answered event removed", () -> !bfgSettings.getString("gdprEventQueue", "").contains("policy-retried"));
	}
}
