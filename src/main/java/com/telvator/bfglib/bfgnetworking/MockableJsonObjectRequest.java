/*
 * A JsonObjectRequest that MockVolley can answer with a canned NetworkResponse instead of the
 * network. The canned response is parsed by the same parseNetworkResponse that real responses go
 * through, so listeners receive the same JSONObject or VolleyError either way.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class MockableJsonObjectRequest extends JsonObjectRequest implements MockVolley.MockResponse {

    public MockableJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Statuses 200..299 are parsed as a JSON object and delivered; a body that does not parse, or
     * any other status, reaches the error listener.
     */
    public void mockResponse(@NonNull final NetworkResponse mockedNetworkResponse) {
        // The status bounds are inclusive at 200 and exclusive at 300: 299 is parsed, while 300
        // goes to the error listener.
        if ((mockedNetworkResponse.statusCode >= 200) && (mockedNetworkResponse.statusCode < 300)) {
            Response<JSONObject> response = parseNetworkResponse(mockedNetworkResponse);
            if (response.isSuccess()) {
                // deliverResponse and deliverError call the listeners directly, so they run on the
                // thread that called mockResponse, not on Volley's delivery thread.
                deliverResponse(response.result);
            }
            else {
                deliverError(response.error);
            }
        }
        else {
            // Wrapping the whole mocked response lets the error listener read its status code and
            // body from error.networkResponse.
            deliverError(new VolleyError(mockedNetworkResponse));
        }
    }
}
