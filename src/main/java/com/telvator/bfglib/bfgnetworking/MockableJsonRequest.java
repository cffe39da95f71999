/*
 * Generic base for JSON-body Volley requests that MockVolley can answer with a canned
 * NetworkResponse; the subclass's parseNetworkResponse handles both real and mocked replies.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;

public abstract class MockableJsonRequest<T> extends JsonRequest<T> implements MockVolley.MockResponse {

    public MockableJsonRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    public void mockResponse(@NonNull final NetworkResponse mockedNetworkResponse) {
        // A 2xx status goes through the subclass parser, and its result or error is delivered
        // directly; any other status, such as 500, is wrapped unparsed in a VolleyError.
        if ((mockedNetworkResponse.statusCode >= 200) && (mockedNetworkResponse.statusCode < 300)) {
            Response<T> response = parseNetworkResponse(mockedNetworkResponse);
            if (response.isSuccess()) { deliverResponse(response.result); } else { deliverError(response.error); }
        }
        else {
            VolleyError error = new VolleyError(mockedNetworkResponse);
            deliverError(error);
        }
    }
}
