/*
 * Checks the device info body that the SDK sends to the deviceinfo endpoint after start. The test
 * fixes the Android id before startup, waits for a request that carries its SHA-1 hex and checks
 * which identifier fields are present or absent. A volatile Rave id is set and cleared again
 * around a direct serialization check.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.bfgEventReporterTest.awaitBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgDeviceInfoParamsTest
{
	@Test
	public void theDeviceInfoSentOnResumeHoldsTheExposedIdentifiersOnly() throws Exception
	{
		// The id is written before start so that the SDK reads this value and not the emulator
		// default.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-info-test");
		SdkTestSupport.start();

		// The same hash serves both as the fragment that finds the right request and as the
		// expected androidId field.
		String androidId = bfgUtils.sha1StringAsHex("device-info-test");
		JSONObject info = awaitBody("/deviceinfo/v1/", androidId);
		assertEquals(androidId, info.getString("androidId"));
		assertTrue(info.has("bfgudid") && info.has("raveId"));
		assertFalse(info.has("hmid"));
		assertFalse(info.has("pushEnabled"));

		// The volatile id lives on a shared instance, so it is cleared after the check to leave
		// that state as it was.
		bfgRaveInternal.sharedInstance().setVolatileRaveId("volatile-rave-id");
		assertEquals("volatile-rave-id", new JSONObject(new bfgDeviceInfoParams().toJsonString()).getString("volatileRaveId"));
		bfgRaveInternal.sharedInstance().clearVolatileId();
	}
}
