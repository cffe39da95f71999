package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgUDIDManagerTest
{
	@Test
	public void theDeviceInfoIsSentOnResume() throws Exception
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		StandInServer server = SdkTestSupport.server().answer("/deviceinfo/v1/", 200, "{\"result\":\"ok\"}");
		SdkTestSupport.start();
		String path = "/deviceinfo/v1/" + bfgUtils.getAppIdentifier();
		SdkTestSupport.runUntil("the device info", () -> !server.requests(path).isEmpty());

		StandInServer.Request sent = server.requests(path).get(0);
		assertEquals("POST", sent.method);
		JSONObject info = new JSONObject(sent.body);
		assertEquals(bfgUtils.bfgUDID(), info.getString("bfgudid"));
		assertFalse(info.has("hmid"));
	}
}
