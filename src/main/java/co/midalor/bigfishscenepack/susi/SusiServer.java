package co.midalor.bigfishscenepack.susi;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * The class responsible for making request to the server.
 */
public class SusiServer {
    private static final String TAG = "SusiServer";
    public static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    private static final String CONTENT_TYPE_JSON = "application/json";

    private static final String HOST = "https://accounts.example";
    /** The setting that points the requests at another host than HOST. */
    public static final String SETTINGS_HOST = "BigFishSettings.General.SusiServerURL";
    private static final int TIMEOUT_MS = 30000;

    private HttpClient mClient;
    private String mUserAgent;
    private String mHost;

    private static SusiServer sInstance;

    public SusiServer() {
        // The user agent is fixed per device, built from the model and manufacturer, e.g.
        // "RaveAndroidClient/Pixel 7/Google/1.0".
        mUserAgent = "RaveAndroidClient/" + Build.MODEL + "/" + Build.MANUFACTURER + "/1.0";
        mClient = createClient();
        // All paths are appended directly to this host, so endpoint constants must begin with "/".
        String host = RaveSettings.get(SETTINGS_HOST);
        mHost = host != null ? host : HOST;
    }

    public static synchronized SusiServer getInstance() {
        if (sInstance == null) {
            sInstance = new SusiServer();
        }
        return sInstance;
    }

    /**
     * Creates the http client.
     *
     * @return the http client, or null if it could not be created.
     */
    private HttpClient createClient() {
        // This client is created only to borrow its connection manager and params for the secure
        // client built below.
        HttpClient client = new DefaultHttpClient();
        // A request that gets no answer in time ends with a timeout: the server is unavailable.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
        SSLSocketFactory ssf;
        DefaultHttpClient secureClient = null;

        try {
            // Default trust managers validate the server certificate chain
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key and trust managers plus a null SecureRandom select the platform defaults.
            ctx.init(null, null, null);
            ssf = new SusiSSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // Only "https" on port 443 is re-registered. Other schemes keep the defaults of the
            // borrowed connection manager.
            sr.register(new Scheme("https", ssf, 443));
            secureClient = new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            RaveLog.e(TAG, "Unable to create HTTP/HTTPS client!", ex);
        }

        // Returns null if any step above threw. Every later request then fails inside doHTTP's
        // generic catch and returns null.
        return secureClient;
    }

    /**
     * Performs a get request to the given relative web url
     *
     * @param url          the url of given relative request.
     * @param responseType response instance of.
     * @param <T>          the generic type.
     * @return the parsed response object.
     * @throws java.net.SocketTimeoutException
     */
    public <T> T get(@NonNull String url, @NonNull Class<T> responseType) throws SocketTimeoutException {
        HttpGet httpGet = new HttpGet(buildFullURL(url));
        httpGet.addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
        return doHTTP(httpGet, responseType);
    }

    /**
     * Performs a post request to the given relative url.
     *
     * @param url          the url of given relative request.
     * @param parameters   the post data.
     * @param responseType the response type.
     * @param <T>          the generic type.
     * @return the parsed response object.
     * @throws java.net.SocketTimeoutException
     */
    public <T> T postForm(@NonNull String url, @NonNull List<NameValuePair> parameters, @NonNull Class<T> responseType) throws SocketTimeoutException {
        // postForm and post do not go through buildFullURL, so no responseformat parameter is added
        // to them.
        HttpPost request = new HttpPost(mHost + url);
        try {
            // If encoding fails, the request is still sent, with no body.
            request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            request.setHeader(CONTENT_TYPE, CONTENT_TYPE_FORM);
        } catch (Throwable t) {
            RaveLog.e(TAG, "Exception parsing post body", t);
        }

        return doHTTP(request, responseType);
    }

    /**
     * Performs a post request to the given relative url.
     *
     * @param url          the url of given relative request.
     * @param body         the preparedData to post
     * @param responseType the response type.
     * @param <T>          the generic type.
     * @return the parsed response object.
     * @throws java.net.SocketTimeoutException
     */
    public <T> T post(String url, JSONObject body, Class<T> responseType) throws SocketTimeoutException {
        HttpPost request = new HttpPost(mHost + url);
        request.setHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
        // A null body means the POST is sent with no entity but still declares a JSON content
        // type.
        if (body != null) {
            try {
                request.setEntity(new StringEntity(body.toString(), "UTF-8"));
            } catch (Throwable t) {
                RaveLog.e(TAG, "Exception parsing post body", t);
            }
        }
        return doHTTP(request, responseType);
    }

    /**
     * Performs a put request to the given relative url.
     *
     * @param url          the url of given relative request.
     * @param responseType the response
     * @param <T>          the generic type.
     * @return the parsed response object.
     * @throws java.net.SocketTimeoutException
     */
    public <T> T put(String url, Class<T> responseType) throws SocketTimeoutException {
        HttpPut putRequest = new HttpPut(buildFullURL(url));
        return doHTTP(putRequest, responseType);
    }

    /**
     * Performs a delete request to the given relative url.
     *
     * @param url          the url of given relative request.
     * @param responseType the response
     * @param <T>          the generic type.
     * @return the parsed response object.
     * @throws java.net.SocketTimeoutException
     */
    public <T> T delete(String url, Class<T> responseType) throws SocketTimeoutException {
        HttpDelete deleteRequest = new HttpDelete(buildFullURL(url));
        return doHTTP(deleteRequest, responseType);
    }

    /**
     * Build the full url from the host and url, with the json response format parameter appended.
     *
     * @param url the url of given relative request.
     * @return the full url path.
     */
    private String buildFullURL(String url) {
        String myUrl = mHost + url;
        // Example: "/a" becomes host + "/a?responseformat=json", and "/a?x=1" becomes host +
        // "/a?x=1&responseformat=json".
        if (myUrl.contains("?")) {
            myUrl += "&";
        } else {
            myUrl += "?";
        }
        myUrl += "responseformat=json";
        return myUrl;
    }

    /**
     * Performs the http request on the current thread and parses the response.
     *
     * @param req          the request to make.
     * @param responseType the response type.
     * @param <T>          the generic type.
     * @return the parsed response object.
     * @throws java.net.SocketTimeoutException
     */
    private <T> T doHTTP(@NonNull HttpRequestBase req, @NonNull Class<T> responseType) throws SocketTimeoutException {
        RaveLog.i(TAG, "Performing " + req.getMethod() + " to " + req.getURI());
        // These headers are added on every call, so a request object must not be reused or the
        // headers would repeat.
        req.addHeader("Accept-Language", Locale.getDefault().toString());
        req.addHeader("User-Agent", mUserAgent);
        T output;

        try {
            HttpResponse response = mClient.execute(req, new ResponseHandler<HttpResponse>() {
                @Override
                public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    // The status code is only logged. Error bodies are still handed to
                    // parseResponse as if successful.
                    int httpCode = response.getStatusLine().getStatusCode();
                    // The entity is buffered so the body can be read once here for logging and
                    // again by parseResponse. A streamed entity could only be consumed once.
                    BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
                    String responseBody = EntityUtils.toString(entity);
                    RaveLog.i(TAG, "response code:" + httpCode);
                    if (!TextUtils.isEmpty(responseBody)) {
                        GGTextUtils.print(TAG, "response", responseBody);
                    }
                    response.setEntity(entity);
                    response.setStatusLine(response.getStatusLine());
                    return response;
                }
            });

            output = parseResponse(response, responseType);
        } catch (SocketTimeoutException timeoutException) {
            RaveLog.e(TAG, "Error, server unavailable", timeoutException);
            // Timeouts are rethrown with a fixed message so callers can tell them apart. Every
            // other failure, including parse errors and a null client, yields null instead.
            throw new SocketTimeoutException("BFServerUnavailableStr");
        } catch (Exception e) {
            RaveLog.e(TAG, "Error performing HTTP request", e);
            output = null;
        }
        return output;
    }

    /**
     * Parses the http response into the expected java object.  Handles JSONP format.
     *
     * @param response     the response from the http request.
     * @param responseType the corresponding object type.
     * @param <T>          the object type.
     * @return the parsed response object.
     */
    private <T> T parseResponse(HttpResponse response, Class<T> responseType) throws IOException {
        // This reads the buffered entity set in the response handler, not the original network
        // stream.
        InputStream content = response.getEntity().getContent();
        String buf = streamToString(content);
        ObjectMapper om = new ObjectMapper();

        // we allow unknown properties so as not to fail if the server sends us new ones.
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        T output;
        // Example: "({\"a\":1});" has length 10, so substring(1, 8) gives {"a":1}. A reply wrapped
        // with a callback name before "(" is not unwrapped.
        if (buf.startsWith("(") && buf.endsWith(");")) {
            // this is a jsonp reply, unwrap
            output = om.readValue(buf.substring(1, buf.length() - 2), responseType);
        } else {
            output = om.readValue(buf, responseType);
        }
        return output;
    }

    /**
     * Converts an InputStream to a String
     *
     * @param in the input stream.
     * @return the converted string.
     */
    String streamToString(InputStream in) throws IOException {
        StringBuilder out = new StringBuilder();
        // This decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String line = br.readLine();
        // Line terminators are dropped, so a body split across lines is concatenated with nothing
        // between the lines.
        while (line != null) {
            out.append(line);
            line = br.readLine();
        }

        br.close();
        return out.toString();
    }
}
