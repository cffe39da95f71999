package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.telvator.bfglib.bfgnetworking.MockableJsonArrayRequest;

import org.json.JSONArray;

/**
 * GET request for the consent policies. The answer must be a JSON array.
 */
public class bfgGdprRequest extends MockableJsonArrayRequest {
    public bfgGdprRequest(@NonNull String url, @NonNull Response.Listener<JSONArray> listener, @NonNull Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> result = super.parseNetworkResponse(response);

        // A body that is not a JSON array keeps its response, so the error listener can tell it
        // apart from a network error.
        if (!result.isSuccess()) {
            result = Response.error(new ParseError(response));
        }

        return result;
    }

    /**
     * bfgGdprManager sends this same request again after a server error, so Volley must not drop
     * its listeners when it finishes.
     */
    @Override
    protected void onFinish() {
    }
}
