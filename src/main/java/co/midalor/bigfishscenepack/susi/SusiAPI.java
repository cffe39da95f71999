package co.midalor.bigfishscenepack.susi;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.NewsletterSubscriptionListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgutils.bfgLocaleUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Client for the SUSI account api endpoints.
 */
public class SusiAPI {
    private static final String TAG = "SusiAPI";
    private static final String BFG_SUSI_SIGN_IN_ENDPOINT = "/sallig/signin";
    private static final String BFG_SUSI_SIGN_UP_ENDPOINT = "/api/rave/signup";
    private static final String BFG_SUSI_FORGOT_PASSWORD_ENDPOINT = "/sallig/forgotpass";
    private static final String BFG_SUSI_NEWSLETTER_SUBSCRIPTION_ENDPOINT = "/api/rave/newsletter/status";
    private static SusiAPI sInstance;

    private Handler mHandler;

    private SusiAPI() {
        // new Handler() binds to the Looper of the thread that makes the first getInstance() call,
        // so that thread must have one. All listener callbacks are posted back to it.
        mHandler = new Handler();
    }

    /**
     * This is a lazily created singleton. Synchronization keeps concurrent first calls from
     * creating two Handlers.
     */
    public static synchronized SusiAPI getInstance() {
        if (sInstance == null) sInstance = new SusiAPI();
        return sInstance;
    }

    /**
     * Requests to initiate a forgot password flow for given email.
     *
     * @param email    the corresponding email of user.
     * @param listener the listener to receives the api responses.
     */
    public void forgotPassword(@Nullable final String email, @NonNull final ForgotPasswordListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // response stays null if the request fails in any other way. Only a timeout sets
                // exception, so the listener sees (null, null) for non-timeout failures.
                ForgotPasswordResponse response = null;
                SocketTimeoutException exception = null;
                try {
                    response = SusiServer.getInstance().postForm(BFG_SUSI_FORGOT_PASSWORD_ENDPOINT, prepareForgotPasswordData(email), ForgotPasswordResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    /**
     * Requests to signs in a user using the email and password provided.
     *
     * @param email    the corresponding email of user.
     * @param password the corresponding password of user.
     * @param listener the listener to receives the api responses.
     */
    public void signIn(@Nullable final String email, @Nullable final String password, @NonNull final SignInListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                SignInResponse response = null;
                SocketTimeoutException exception = null;
                try {
                    response = SusiServer.getInstance().postForm(BFG_SUSI_SIGN_IN_ENDPOINT, prepareSignInData(email, password), SignInResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    private JSONObject packSignUpData(String email, String pw) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            RaveLocale locale = MidaLor.getLocale();
            // Example: language "en" and region "us" give "en_US". A null locale or region throws
            // inside the try, and the whole body becomes null.
            body.put("locale", locale.getLanguage() + '_' + locale.getRegion().toUpperCase());
            body.put("newsletter", RaveSettings.<String>get(BigFishScenePack.CONSTANT_SETTINGS_NEWSLETTER_NAME));
            body.put("pass", pw);
        } catch (Throwable t) {
            body = null;
            RaveLog.e(TAG, "Error creating request JSON", t);
        }
        return body;
    }

    public void signUp(final String email, final String pw, final boolean optIn, final SignUpListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // The server receives optIn as the strings "yes" or "no", not as a JSON boolean.
                String optInString = optIn ? "yes" : "no";
                JSONObject body = packSignUpData(email, pw);
                SocketTimeoutException exception = null;
                try {
                    // If packSignUpData returned null, this put throws and is caught. The body
                    // then stays null, and post() sends the request with no entity.
                    body.put("optIn", optInString);
                } catch (Throwable t) {
                    body = null;
                    RaveLog.e(TAG, "Error creating request JSON", t);
                }
                SignUpResponse response = null;
                try {
                    response = SusiServer.getInstance().post(BFG_SUSI_SIGN_UP_ENDPOINT, body, SignUpResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    /**
     * Requests that the hmid be subscribed to the current newsletter with the specified setting.
     *
     * @param hmid      the BFID hmid.
     * @param subscribe whether to subscribe (true) or unsubscribe (false).
     * @param listener  the listener to receives the api responses.
     */
    public void subscribeToNewsletter(@NonNull final String hmid, final boolean subscribe, @NonNull final NewsletterSubscriptionListener listener) {
        runTask(new Runnable() {
            @Override
            public void run() {
                NewsletterSubscriptionResponse response = null;
                SocketTimeoutException exception = null;
                try {
                    response = SusiServer.getInstance().post(BFG_SUSI_NEWSLETTER_SUBSCRIPTION_ENDPOINT, prepareNewsletterSubscriptionData(hmid, subscribe), NewsletterSubscriptionResponse.class);
                } catch (SocketTimeoutException e) {
                    exception = e;
                }
                sendResponse(response, exception, listener);
            }
        });
    }

    /**
     * Run the task on a background thread.
     *
     * @param task the task to run.
     */
    public void runTask(final Runnable task) {
        // execute() uses AsyncTask's shared default executor, so on current Android versions these
        // requests run one after another. The task body runs off the main thread, while the
        // network calls block.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                task.run();
                return null;
            }
        }.execute();
    }

    /**
     * Prepare the post data for the sign in api request.
     *
     * @param email    the corresponding email of user.
     * @param password the corresponding password of user.
     * @return array of key-value pair data.
     */
    @NonNull
    private List<NameValuePair> prepareSignInData(@Nullable String email, @Nullable String password) {
        List<NameValuePair> parameters = new ArrayList<>();
        // The form field names and the "action" value together select the server operation. Null
        // email or password values are passed through unchanged.
        parameters.add(new BasicNameValuePair("email_login", email));
        parameters.add(new BasicNameValuePair("action", "login"));
        parameters.add(new BasicNameValuePair("pass", password));
        return parameters;
    }

    /**
     * Prepare the post data for the forgot password api request.
     *
     * @param email the corresponding email of user.
     * @return array of key-value pair data.
     */
    @NonNull
    private List<NameValuePair> prepareForgotPasswordData(@Nullable String email) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("email_forgot", email));
        parameters.add(new BasicNameValuePair("action", "forgot_pass"));
        return parameters;
    }

    /**
     * Prepare the JSONObject data for the subscribe newsletter api request.
     *
     * @param hmid      the BFID hmid.
     * @param subscribe whether to subscribe (true) or unsubscribe (false).
     * @return the request body, or null if it could not be created.
     */
    @Nullable
    private JSONObject prepareNewsletterSubscriptionData(@NonNull String hmid, boolean subscribe) {
        JSONObject body = new JSONObject();
        try {
            body.put("hmid", hmid);
            body.put("locale", bfgLocaleUtils.getFormattedLocale());
            body.put("newsletter", RaveSettings.<String>get(BigFishScenePack.CONSTANT_SETTINGS_NEWSLETTER_NAME));
            // subscribe is sent as a JSON boolean, unlike optIn in signUp.
            body.put("subscribe", subscribe);
        } catch (Throwable t) {
            body = null;
            RaveLog.e(TAG, "Error creating request JSON", t);
        }
        return body;
    }

    /**
     * Sends response to the listener on the main thread.
     *
     * @param response  the response from the server.
     * @param exception the timeout exception, if thrown.
     * @param listener  the listener to send the response to.
     * @param <T>       the response type.
     */
    private <T> void sendResponse(final T response, final SocketTimeoutException exception, final ResponseListener<T> listener) {
        // A null listener means the result is dropped silently. Nothing is posted.
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response, exception);
                }
            });
        }
    }
}
