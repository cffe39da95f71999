/*
 * A Volley JSON-array request that can also take a canned NetworkResponse from MockVolley and pass
 * it to the same listeners a network reply would reach.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class MockableJsonArrayRequest extends JsonArrayRequest implements MockVolley.MockResponse {

    public MockableJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public void mockResponse(@NonNull final NetworkResponse mockedNetworkResponse) {
        // Only a 2xx status is parsed, so 404 becomes a VolleyError carrying the mocked response.
        // A 200 whose body is not a JSON array comes back from parseNetworkResponse as an error
        // and goes to deliverError too.
        if ((mockedNetworkResponse.statusCode >= 200) && (mockedNetworkResponse.statusCode < 300)) {
            Response<JSONArray> response = parseNetworkResponse(mockedNetworkResponse);
            if (response.isSuccess()) { deliverResponse(response.result); } else { deliverError(response.error); }
        }
        else {
            VolleyError error = new VolleyError(mockedNetworkResponse);
            deliverError(error);
        }
    }
}
