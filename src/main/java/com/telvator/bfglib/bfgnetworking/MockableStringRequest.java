/*
 * A StringRequest that MockVolley can answer with a canned NetworkResponse instead of the network.
 * The body is decoded by StringRequest's own parseNetworkResponse, using the charset from the
 * mocked headers, so listeners see the same text a real response would produce.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class MockableStringRequest extends StringRequest implements MockVolley.MockResponse {

    public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Statuses 200..299 go through parseNetworkResponse, as on the network path; any other status
     * reaches the error listener as a VolleyError carrying the mocked response.
     */
    public void mockResponse(@NonNull final NetworkResponse mockedNetworkResponse) {
        if ((mockedNetworkResponse.statusCode >= 200) && (mockedNetworkResponse.statusCode < 300)) {
            Response<String> response = parseNetworkResponse(mockedNetworkResponse);
            // The listeners are called directly here, on the thread that runs mockResponse, rather
            // than through Volley's response delivery.
            if (response.isSuccess()) {
                deliverResponse(response.result);
            }
            else {
                // Reached only when parsing reports a failure; a successful 2xx parse never gets
                // here.
                deliverError(response.error);
            }
        }
        else {
            deliverError(new VolleyError(mockedNetworkResponse));
        }
    }
}
