/*
 * Checks that stopping connectivity monitoring twice on the application context throws nothing and
 * leaves no receiver registered for the connectivity-change broadcast.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgConnectivityTest
{
	@Test
	public void aSecondStopOfMonitoringIsHarmless()
	{
		SdkTestSupport.start();
		Context app = RuntimeEnvironment.getApplication();
		// start() begins monitoring from the new context, so the first stop has a receiver to drop
		// and the second finds none.
		bfgConnectivity.stopMonitoringConnectivity(app);
		bfgConnectivity.stopMonitoringConnectivity(app);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}
}
