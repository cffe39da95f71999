package com.telvator.bfglib.bfgnetworking;

import java.util.HashMap;
import java.util.Map;

/**
 * The response a mock control entry gives: status, body text and headers.
 */
public class MockVolleyJsonResponse {

    public int status;
    public String data;
    public Map<String, String> headers;

    /**
     * Never null, since Volley reads the headers of every response.
     */
    public Map<String, String> getHeaders() {
        return (headers != null) ? headers : new HashMap<String, String>();
    }
}
