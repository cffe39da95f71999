/*
 * Checks that an auth flow is reported as a single event once sendCustomEvent is called. The test
 * starts the flow, sets its origin and logs a scene plus 13 taps. It then reads the event body
 * from the test server and expects the step list to be capped at 12 entries, with the opening step
 * kept and the oldest taps dropped.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.bfgEventReporterTest.awaitBody;
import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.SdkTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgAuthFlowReportingTest
{
	@Test
	public void aFlowIsSentAsOneEventKeepingItsFirstAndLastSteps() throws Exception
	{
		SdkTestSupport.start();
		bfgAuthFlowReporting flow = new bfgAuthFlowReporting();
		flow.init();
		flow.setOrigin("main menu");
		flow.logSceneShown(bfgAuthFlowReporting.SCENE_AUTH_HOME);
		// The scene plus 13 taps makes 14 steps, two more than the 12 expected, so taps 1 and 2
		// are dropped while the opening authStart step stays at index 0.
		for (int tap = 1; tap <= 13; tap++)
		{
			flow.logUserTap("tap " + tap);
		}
		flow.sendCustomEvent();

		JSONObject event = awaitBody("/", bfgAuthFlowReporting.EVENT_NAME).getJSONObject("data").getJSONObject("eventData");
		JSONArray steps = event.getJSONArray("flow");
		assertEquals("1.0", event.getString("version"));
		// A cap of 12 keeps step 0 and the last 11 taps, so index 1 must hold tap 3 and index 11
		// tap 13.
		assertEquals(12, steps.length());
		assertEquals("authStart", steps.getJSONObject(0).getString("uiName"));
		assertEquals("main menu", steps.getJSONObject(0).getString("origin"));
		assertEquals("tap 3", steps.getJSONObject(1).getString("hotSpot"));
		assertEquals("tap 13", steps.getJSONObject(11).getString("hotSpot"));
	}
}
