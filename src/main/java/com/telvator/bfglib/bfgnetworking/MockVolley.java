/*
 * Answers outgoing Volley requests from a JSON control list instead of the network. initialize
 * parses the list with Gson, then opens the gateway that getInstance waits on.
 * responseShouldBeMocked searches the list, first by method and URL and then, for POST only, by
 * method and body text. On a match, mockResponse builds a NetworkResponse from the entry's status,
 * headers and data and posts it to the request's MockResponse callback. If the list is null
 * because no path was set or the load failed, every call returns false.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MockVolley {
    private static final String TAG = MockVolley.class.getSimpleName();
    private static MockVolley sInstance = new MockVolley();
    private static Gateway sGateway = new Gateway(TAG);

    /**
     * Entries are tried in file order and the first matching entry decides the outcome; this stays
     * null until a list loads.
     */
    private MockVolleyJson[] mMockControlList = null;
    private HashMap<Integer, String> mMethodIntToString = new HashMap<>();

    private MockVolley() {}

    /**
     * Loads the mock control list from the file named by the mock_volley_path setting; with no
     * such setting nothing is mocked.
     */
    public static void initialize () {
        sInstance.initMethodIntToString();
        String path = bfgSettings.getString(bfgSettings.BFG_SETTING_MOCK_VOLLEY_PATH, null);
        if (!TextUtils.isEmpty(path)) {
            try (Reader reader = new FileReader(path)) {
                // Any read or parse failure is logged and leaves the list null.
                sInstance.mMockControlList = new Gson().fromJson(reader, MockVolleyJson[].class);
            } catch (Exception e) {
                bfgLog.e(TAG, "Unable to load the mock control list " + path + ": " + e);
            }
        }
        // Called last, after the list is assigned or the load has failed, and whether or not a
        // path was set.
        sGateway.open();
    }
    public static MockVolley getInstance () { sGateway.waitUntilOpen(); return sInstance; }

    public interface MockResponse { void mockResponse(@NonNull final NetworkResponse mockedNetworkResponse); }

    /**
     * Returns true only when a matching entry has a response and delivery was posted. Both loops
     * return at the first entry that matches. If that entry has no response, false comes back and
     * later entries are not tried.
     */
    public <T> boolean responseShouldBeMocked(final Request<T> request) {
        if (mMockControlList != null) {
            String method = methodAsString(request);

            // Always try to match the URL
            String url = request.getUrl();
            if (!TextUtils.isEmpty(url)) {
                for (MockVolleyJson mockTest : mMockControlList) {
                    // An entry with a null method matches any request method; otherwise it is
                    // compared case-insensitively with methodAsString.
                    if (((mockTest.request.method == null) || mockTest.request.method.equalsIgnoreCase(method)) &&
                            mockTest.request.matchesUrl(url)) {

                        return mockResponse(request, mockTest);
                    }
                }
            }

            // Try to match the Body for POST requests only
            if (request.getMethod() == Request.Method.POST) {
                byte[] body;
                try {
                    body = request.getBody();
                }
                catch (AuthFailureError ex) {
                    bfgLog.debug(TAG, "AuthFailure getting body");
                    // An AuthFailureError is treated as an empty body, which skips body matching.
                    body = new byte[0];
                }
                if (body != null) {
                    if (body.length > 0) {
                        String bodyForRegex = new String(body);
                        for (MockVolleyJson mockTest : mMockControlList) {
                            if (((mockTest.request.method == null) || mockTest.request.method.equalsIgnoreCase(method)) &&
                                    mockTest.request.matchesBody(bodyForRegex)) {

                                return mockResponse(request, mockTest);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private void initMethodIntToString(){
        mMethodIntToString.put(Request.Method.GET, "GET");
        mMethodIntToString.put(Request.Method.HEAD, "HEAD");
        mMethodIntToString.put(Request.Method.POST, "POST");
        mMethodIntToString.put(Request.Method.PUT, "PUT");
    }

    /**
     * Volley methods other than GET, HEAD, POST and PUT become "UNKNOWN". A DELETE request
     * therefore matches only entries whose method is null or the literal UNKNOWN.
     */
    private <T> String methodAsString(final Request<T> request) {
        // Map Method to String
        String result = mMethodIntToString.get(request.getMethod());
        if (result == null) {
            result = "UNKNOWN";
        }
            
        return result;
    }


    private <T> boolean mockResponse(final Request<T> request, final MockVolleyJson mockRequestResponse) {
        boolean mocked = false;

        final MockVolleyJsonResponse response = mockRequestResponse.response;
        if (response != null) {
            int status = HttpURLConnection.HTTP_OK;
            // A missing or non-positive status falls back to 200: status 0 gives 200, and 404
            // stays 404.
            if (response.status > 0) {
                status = response.status;
            }

            Map<String, String> headers = mockRequestResponse.response.getHeaders();

            String data = "";
            if (response.data != null) {
                data = response.data;
            }
            // A null data field becomes an empty body, and the text is encoded with the platform
            // default charset; the last argument is Volley's notModified flag.
            final NetworkResponse mockedNetworkResponse = new NetworkResponse(status, data.getBytes(), headers, false);

            // Deliver the mocked response on the main thread
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                ((MockResponse) request).mockResponse(mockedNetworkResponse);
                bfgLog.debug(TAG, String.format(Locale.US, "Response was mocked for %s: %s", methodAsString(request), request.getUrl()));
                }
            });
            // True is returned once delivery is posted, before the callback runs. The request must
            // implement MockResponse, or the cast inside run throws ClassCastException.
            mocked = true;
        }
        return mocked;
    }
}
