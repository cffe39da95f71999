/*
 * Checks the timeout that bfgVolley gives to queued requests. Consent requests to the configured
 * GDPR domain and service-check requests keep Volley's default timeout, while other telemetry
 * posts get bfgVolley.TIMEOUT_MS.
 */
package com.telvator.bfglib.bfgnetworking;

import static org.junit.Assert.assertEquals;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class bfgVolleyTest
{
	@Test
	public void consentAndHealthCheckRequestsKeepTheShortTimeoutWhereverTheirServerIs()
	{
		String server = SdkTestSupport.server().url();
		// The same server under a different host name, so the consent check cannot rest on the
		// main server's host.
		String consentServer = server.replace("127.0.0.1", "localhost");
		Hashtable<String, Object> overrides = new Hashtable<>();
		// Points the consent domain setting at the renamed host before the start.
		overrides.put(bfgSettings.BFG_SETTING_GDPR_URL_DOMAIN_DBG, consentServer);
		SdkTestSupport.start(overrides);

		Request<?> consent = new bfgPostRequest(Request.Method.POST, consentServer + "/consent-reporting/mobile/v1/app", "{}", null, null);
		Request<?> healthCheck = new MockableStringRequest(Request.Method.GET, server + "/serviceCheck/v1/", null, null);
		Request<?> event = new bfgPostRequest(Request.Method.POST, server + "/telemetry/bfgCustom/v1/", "{}", null, null);
		for (Request<?> request : new Request<?>[] { consent, healthCheck, event })
		{
			// Cancelled requests are dropped by Volley without being sent, while adding them still
			// applies the timeout checked below.
			request.cancel();
			bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
		}
		assertEquals(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, consent.getTimeoutMs());
		assertEquals(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, healthCheck.getTimeoutMs());
		// Only the ordinary telemetry post gets bfgVolley's own timeout.
		assertEquals(bfgVolley.TIMEOUT_MS, event.getTimeoutMs());
	}
}
