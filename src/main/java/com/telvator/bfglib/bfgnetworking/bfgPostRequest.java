package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Posts a JSON body and hands the response body on as a string. Mockable through MockVolley.
 */
public class bfgPostRequest extends MockableJsonRequest<String> {

    public bfgPostRequest(int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Volley 1.0.19 has no such setting on Request: it never retries server errors, so this changes
     * nothing.
     */
    public Request<?> setShouldRetryServerErrors(boolean shouldRetryServerErrors) {
        return this;
    }
}
