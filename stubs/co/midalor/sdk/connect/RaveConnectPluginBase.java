// Plain stand-in for the outside sign-in SDK: not the real SDK, only the members this project calls.
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.midalor.sdk.RaveCompletionListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the connect plugins: keeps their tokens by key and their last known readiness.
 */
public abstract class RaveConnectPluginBase implements RaveConnectPlugin
{
    private SharedPreferences mTokens;
    private volatile boolean mLastKnownReadiness;

    public void initialize(Context context) {
        mTokens = context.getSharedPreferences("MidaLorTokens", Context.MODE_PRIVATE);
    }

    /**
     * Gets a new access token, asking the user if needed, and completes the listener.
     */
    public abstract void getNewToken(RaveCompletionListener listener);

    /**
     * @return the data the server checks to connect this plugin, sent under getRaveAuthKey()
     */
    public abstract Map<String, ?> getRaveAuthDictionary();

    public abstract String getRaveAuthKey();

    public abstract String getThirdPartySource();

    public abstract String getCurrentUid();

    public abstract ConnectState mapConnectResponse(JSONObject response) throws JSONException;

    public void logOut() {
        mLastKnownReadiness = false;
    }

    public void onStart(Activity activity) {
    }

    public void onStop() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean getLastKnownReadiness() {
        return mLastKnownReadiness;
    }

    /**
     * Stand-in internal: set by the authentication manager when a connect succeeds or fails.
     */
    public void setLastKnownReadiness(boolean ready) {
        mLastKnownReadiness = ready;
    }

    /**
     * @return the current access token
     */
    protected String getCurrentToken() {
        return getCurrentToken(RaveTokenType.ACCESS);
    }

    /**
     * Moves a token kept by an older storage scheme under the given key into the current one. This
     * stand-in has only ever had one scheme, so there is nothing to move.
     */
    protected void migrateV2TokenStorage(String key) {
    }

    /**
     * @return the token kept under the key, or null before initialize
     */
    protected String getCachedToken(String key) {
        return mTokens == null ? null : mTokens.getString(getKeyName() + "." + key, null);
    }

    /**
     * Keeps the token under the key; null removes it.
     */
    protected void cacheToken(String key, String token) {
        String name = getKeyName() + "." + key;
        mTokens.edit().putString(name, token).apply();
    }
}
