/*
 * Builds the device info JSON from a new bfgDeviceInfoParams and posts it, through the shared
 * Volley queue, to the device info URL that bfgReporting derives. The shared instance holds no
 * fields, so calls share nothing but the request queue. The server's answer and any error are only
 * logged; nothing is retried or stored.
 */
package com.telvator.bfglib;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgDeviceInfoParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Sends the device's ids and details to the server.
 */
public class bfgUDIDManager
{
    private static final String TAG = bfgUDIDManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so sharedInstance never returns null and needs no
     * lock.
     */
    private static final bfgUDIDManager sSharedInstance = new bfgUDIDManager();

    @NonNull
    public static bfgUDIDManager sharedInstance()
    {
        return sSharedInstance;
    }

    /**
     * Called off the main thread on each application resume. Posts the device info JSON to the
     * mobile service.
     */
    public void sendDeviceInfoParameters()
    {
        // bfgReporting.urlForEndpoint derives the full URL from the two path parts, which are
        // passed as they stand.
        String url = bfgReporting.urlForEndpoint("/deviceinfo", "/v1/VAR_BUNDLE_ID");
        // The body is built fresh on each call, so every resume sends the device details as they
        // are at that moment.
        bfgPostRequest request = new bfgPostRequest(Request.Method.POST, url, new bfgDeviceInfoParams().toJsonString(),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        bfgLog.debug(TAG, "Device info sent: " + response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        bfgLog.e(TAG, "Error sending device info: " + error);
                    }
                });
        // Only enqueues the request: the method returns before anything is sent, and the listeners
        // run later.
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }
}
