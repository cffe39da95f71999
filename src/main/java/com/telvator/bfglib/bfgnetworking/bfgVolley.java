/*
 * Holds the app's single Volley RequestQueue. initialize builds it from the application context
 * and opens the gateway that getInstance waits on. addToRequestQueue sets a default retry policy,
 * then either lets MockVolley answer the request or adds it to the queue.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgVolley {
    private static final String TAG = "bfgVolley";
    private static bfgVolley sInstance;
    private static final Gateway sGateway = new Gateway(bfgVolley.TAG);

    public static final int TIMEOUT_MS = 60000;

    private final RequestQueue mRequestQueue;

    private bfgVolley(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static void initialize(Context context) {
        bfgLog.debug(bfgVolley.TAG, "STARTUP: initialize called");
        sInstance = new bfgVolley(context);
        bfgLog.debug(bfgVolley.TAG, "STARTUP: initialize completed");
        sGateway.open();
    }

    public static synchronized bfgVolley getInstance(Context context) {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Override Volley's default request timeout unless the request uses its own policy
        if (!hasCustomizedRetryPolicy(req))
        {
            // Each attempt gets 60000 ms and one retry is allowed. With a backoff multiplier of
            // 1.0, Volley doubles the timeout for the retry, giving 60000 ms and then 120000 ms.
            req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0F));
        }

        bfgLog.debug(bfgVolley.TAG, "Class: " + req.getClass().getName());
        // Because of &&, MockVolley.getInstance is reached only for MockResponse requests. A
        // request is added to the queue unless it was mocked.
        if (!((req instanceof MockVolley.MockResponse) && MockVolley.getInstance().responseShouldBeMocked(req))) {
            mRequestQueue.add(req);
        }
    }

    private boolean hasCustomizedRetryPolicy(Request request)
    {
       // A request counts as customized when its URL contains the service-check path or the domain
       // from the gdpr_serverdomain setting; those requests keep their own retry policy.
       return request.getUrl().contains("/serviceCheck/v1/")
               || request.getUrl().contains(bfgSettings.getString("gdpr_serverdomain", "https://policy.example"));
    }
}
