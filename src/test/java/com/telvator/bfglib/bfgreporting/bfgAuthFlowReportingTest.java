package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.SdkTestSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgAuthFlowReportingTest
{
	@Test
	public void aFlowIsSentAsOneEventKeepingItsFirstAndLastSteps() throws JSONException
	{
		SdkTestSupport.start();
		bfgAuthFlowReporting flow = new bfgAuthFlowReporting();
		flow.init();
		flow.setOrigin("main menu");
		flow.logSceneShown(bfgAuthFlowReporting.SCENE_AUTH_HOME);
		for (int tap = 1; tap <= 13; tap++)
		{
			flow.logUserTap("tap " + tap);
		}
		flow.sendCustomEvent();

		SdkTestSupport.runUntil("the raveAuthFlow event", () -> flowEvent() != null);
		JSONObject event = new JSONObject(flowEvent().body).getJSONObject("data").getJSONObject("eventData");
		JSONArray steps = event.getJSONArray("flow");
		assertEquals("1.0", event.getString("version"));
		assertEquals(12, steps.length());
		assertEquals("authStart", steps.getJSONObject(0).getString("uiName"));
		assertEquals("main menu", steps.getJSONObject(0).getString("origin"));
		assertEquals("tap 3", steps.getJSONObject(1).getString("hotSpot"));
		assertEquals("tap 13", steps.getJSONObject(11).getString("hotSpot"));
	}

	private static StandInServer.Request flowEvent()
	{
		List<StandInServer.Request> requests = SdkTestSupport.server().requests("/");
		for (StandInServer.Request request : requests)
		{
			if (request.body != null && request.body.contains(bfgAuthFlowReporting.EVENT_NAME))
			{
				return request;
			}
		}
		return null;
	}
}
