package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rave Connect plugin for the Big Fish Identity system
 */
public class BFIDConnectPlugin extends RaveConnectPluginBase
{
    public final static String TYPE = "BigFish";
    protected static final String TAG = "BFIDConnectPlugin";

    private static final String THIRD_PARTY_SOURCE = "telvator";
    private static final String DISPLAY_NAME = "BigFish";
    private static final String TOKEN_KEY = "susi";

    // Used to access the login provider preferences
    private Context mContext;

    private boolean mRegistered; // Are we registered with the Rave server?

    // Custom authenticator used for logging in, if set
    private Authenticator mAuthenticator;

    /**
     * @return the last email address used to log in. Null if none is saved
     */
    public static String getLastUsedEmailAddress() {
        // This uses the app's default shared preferences via the Rave mediator context, not the
        // "BigFishLoginProvider" file used by getPrefs(). It works from static code before
        // initialize() has run.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext());
        return prefs.getString("LastUsedEmail", null);
    }

    /**
     * Sets the last used email address to be stored in the preferences
     * @param email The most recently used email address
     */
    public static void setLastUsedEmailAddress(String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext());
        prefs.edit().putString("LastUsedEmail", email).apply();
    }

    /**
     * Returns false for null or empty input before the pattern is applied.
     */
    public static boolean isValidEmail(CharSequence target) {
        //Email pattern matching
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Interface called for the Bfidplugin to authenticate
     */
    public interface Authenticator {
        interface ResultHandler {
            /**
             * Called if Authentication succeeds
             */
            void onAuthenticated(String authToken, String email, String name);

            /**
             * Called if Authentication fails
             */
            void onFailed(String errorMessage);
        }

        /**
         * Call ResultHandler.onAuthenticated() if the authentication succeeded, call
         * ResultHandler.onFailed() if not
         */
        void authenticate(ResultHandler handler);
    }

    /**
     * Create a BFIDConnectPlugin
     */
    public BFIDConnectPlugin() {
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        mContext = context;
        // The context is stored before the token migration runs, because getPrefs() and the
        // cached-token helpers read through it.
        migrateV2TokenStorage(TOKEN_KEY);
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        // A custom authenticator replaces the login scene entirely. The scene is only shown when
        // none is set.
        if (mAuthenticator != null) {
            mAuthenticator.authenticate(new Authenticator.ResultHandler() {
                @Override
                public void onFailed(String errorMessage) {
                    // Only the failure path dismisses the shared progress indicator before
                    // reporting the error.
                    MidaLor.getProgress().dismiss();
                    listener.onComplete(new RaveException(errorMessage));
                }

                @Override
                public void onAuthenticated(String authToken, String email, String name) {
                    // The token is cached before the listener completes, so the listener can
                    // already read it through getCurrentToken(ACCESS).
                    cacheToken(authToken);
                    setLastUsedEmailAddress(email);
                    listener.onComplete(null);
                }
            });
        }
        else {
            try {
                // In this branch the scene answers the listener.
                final ConnectThirdPartyScene loginScene = new ConnectThirdPartyScene(MidaLor.getManager().getCurrentActivity());
                loginScene.setTokenListener(listener);
                loginScene.show();
            }
            catch (RaveAlreadyAuthenticatedException e) {
                // This exception is logged as a warning, not an error, and the scene is not shown.
                bfgLog.w(TAG, "RaveAlreadyAuthenticatedException: Access denied for Login scene.");
                listener.onComplete(e);
            }
            catch (Exception e) {
                bfgLog.e(TAG, e.getMessage());
                listener.onComplete(new RaveException(e.getMessage()));
            }
        }
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        Map<String, String> bf_dict = new HashMap<String, String>();
        // The email is null when no address has ever been saved.
        bf_dict.put("email", BFIDConnectPlugin.getLastUsedEmailAddress());
        bf_dict.put("usertoken", getCurrentToken());
        return bf_dict;
    }

    @Override
    public String getRaveAuthKey() {
        return THIRD_PARTY_SOURCE;
    }

    @Override
    public String getThirdPartySource() {
        return THIRD_PARTY_SOURCE;
    }

    /**
     * @param type
     *            The requested token type (access or refresh)
     * @return An access token, or null if no access token was requested
     */
    @Override
    public String getCurrentToken(RaveConnectPlugin.RaveTokenType type) {
        // Only access tokens are cached. Refresh and any other type yield null.
        if (type == RaveConnectPlugin.RaveTokenType.ACCESS) {
            return getCachedToken();
        }
        else {
            return null;
        }
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getKeyName() {
        return TYPE;
    }

    @Override
    public void logOut() {
        // Local state and the cached token are cleared before the base class logout runs.
        mRegistered = false;
        cacheToken(null); // Clear the cached token on logout
        super.logOut();
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop() {
    }

    /**
     * Set a custom authenticator to be used for authentication instead of showing the
     * {@link ConnectThirdPartyScene}
     *
     * @param authenticator Custom Authenticator
     */
    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticator = authenticator;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private String getCachedToken() {
        return getCachedToken(TOKEN_KEY);
    }

    public void cacheToken(String token) {
        cacheToken(TOKEN_KEY, token);
    }

    private SharedPreferences getPrefs() {
        // The preferences are private to the app. This needs initialize() to have set mContext.
        return mContext.getSharedPreferences("BigFishLoginProvider", Context.MODE_PRIVATE);
    }

    private boolean getBFIDMatches() {
        return getPrefs().getBoolean("BFIDMatches", false);
    }

    private void setBFIDMatches(boolean matches) {
        getPrefs().edit().putBoolean("BFIDMatches", matches).apply();
    }

    @Override
    public String getCurrentUid() {
        return getCachedToken();
    }

    @Override
    public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject response) throws JSONException {
        RaveConnectPlugin.ConnectState state = new RaveConnectPlugin.ConnectState();

        // The connection state is found under the third party source key
        JSONObject third_party = response.getJSONObject(THIRD_PARTY_SOURCE);
        state.isConnected = third_party.getBoolean("connected");
        JSONObject user = response.getJSONObject("user");
        // optString yields "" rather than null when third_party_id is absent.
        state.userId = user.optString("third_party_id");
        return state;
    }
}
