/*
 * Checks that crash reports carry the SDK session id, game-set keys and error log lines once the
 * SDK has started.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgCrashlyticsTest
{
	@Test
	public void crashReportsCarryTheSessionTheGameKeysAndTheLog()
	{
		SdkTestSupport.start();
		// The test polls until the session id in settings matches the Crashlytics key instead of
		// asserting at once, because the key only has to be in place eventually after start.
		SdkTestSupport.runUntil("the session key", () -> bfgSettings.getString("session_id", "").equals(Crashlytics.getKeys().get("session_id")));
		bfgCrashlytics.sharedInstance().setInt("level", 4);
		// An error logged through bfgLog is expected to reach the Crashlytics log as "tag:
		// message".
		bfgLog.e("CrashTest", "something broke");
		assertEquals(4, Crashlytics.getKeys().get("level"));
		assertTrue(Crashlytics.getLog().contains("CrashTest: something broke"));
	}
}
