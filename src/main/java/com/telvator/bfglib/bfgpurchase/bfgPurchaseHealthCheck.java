/*
 * Singleton that sends one GET to the service-check endpoint per call and turns the answer into a
 * single notification: an "ok" result with a numeric serverTime posts success carrying that time,
 * and every other outcome (network error, timeout, unreadable body or non-ok result) posts failure
 * with a null object.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONObject;

/**
 * Asks the server whether purchases may proceed before a purchase starts. Posts
 * NOTIFICATION_HEALTH_CHECK_SUCCEEDED (object: server time in seconds, as text) or
 * NOTIFICATION_HEALTH_CHECK_FAILED, offline and on a timeout too.
 */
public class bfgPurchaseHealthCheck {

    private static final String TAG = "bfgPurchaseHealthCheck";
    /**
     * A purchase waits for this check, so it gets a short timeout and no retry.
     */
    private static final int HEALTH_CHECK_TIMEOUT_MS = 5000;

    /**
     * Created lazily under the class lock by sharedInstance, so concurrent first calls still share
     * one object.
     */
    private static bfgPurchaseHealthCheck sInstance = null;

    private bfgPurchaseHealthCheck() { }

    @NonNull
    public static synchronized bfgPurchaseHealthCheck sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPurchaseHealthCheck();
        }
        return sInstance;
    }

    /**
     * The server answers {"result": "ok", "serverTime": seconds since the epoch} when it is healthy.
     */
    public void sendHealthCheckRequest() {
        String url = bfgReporting.urlForEndpoint("/serviceCheck", "/v1/VAR_BUNDLE_ID");
        MockableStringRequest request = new MockableStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String serverTime = null;
                try {
                    JSONObject answer = new JSONObject(response);
                    // "OK" in any case counts; a missing result reads as "" and leaves serverTime
                    // null, which posts failure.
                    if ("ok".equalsIgnoreCase(answer.optString("result"))) {
                        // getLong throws when serverTime is absent or not numeric, so control
                        // reaches the catch with serverTime still null;
                        // {"result":"ok","serverTime":1700000000} posts "1700000000".
                        serverTime = String.valueOf(answer.getLong("serverTime"));
                    }
                } catch (Exception e) {
                    bfgLog.e(TAG, "Unreadable health check answer: " + response);
                }
                // Reached after both the parse and catch paths, so each response posts one
                // notification.
                postResult(serverTime);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bfgLog.e(TAG, "Health check failed: " + error);
                postResult(null);
            }
        });
        // Initial timeout 5000 ms, zero retries and backoff multiplier 1.0, so a silent server
        // fails the check after about five seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(HEALTH_CHECK_TIMEOUT_MS, 0, 1.0F));
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    private static void postResult(@Nullable String serverTime) {
        String name = serverTime != null ? "NOTIFICATION_HEALTH_CHECK_SUCCEEDED" : "NOTIFICATION_HEALTH_CHECK_FAILED";
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName(name, serverTime), 0);
    }
}
