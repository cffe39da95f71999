package com.telvator.bfglib.bfgnetworking;

import java.util.regex.Pattern;

/**
 * One entry of the mock control list: which requests it matches and the response they get.
 * Read with Gson, so the field names are the JSON keys.
 */
public class MockVolleyJson {

    public MockRequest request;
    public MockVolleyJsonResponse response;

    /**
     * url and body are regular expressions matched against the whole text. A pattern that is
     * absent matches nothing, and a method that is absent matches every method.
     */
    public static class MockRequest {
        public String method;
        public String url;
        public String body;

        public boolean matchesUrl(String requestUrl) {
            return matches(url, requestUrl);
        }

        public boolean matchesBody(String requestBody) {
            return matches(body, requestBody);
        }

        private static boolean matches(String regex, String text) {
            return (regex != null) && (text != null) && Pattern.compile(regex).matcher(text).matches();
        }
    }
}
