package com.telvator.bfglib.bfgGameTokenManager;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the game service id and the token that the game service issues for it. The token is kept
 * in settings; each start asks the token server for a fresh one, and the kept one serves until it
 * arrives.
 */
public class bfgGameTokenManager {
    private static final String TAG = bfgGameTokenManager.class.getSimpleName();

    public static final String BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";
    /** The setting that names the token server. */
    public static final String BFG_SETTING_GAME_TOKEN_SERVER = "game_token_serverdomain";
    private static final String DEFAULT_GAME_TOKEN_SERVER = "https://gametoken.games-vendor.example";

    public interface TokenListener {
        void onCompletion(@Nullable String token);

        void onError(Exception e);
    }

    private static final Object sLock = new Object();
    private static String sToken;
    private static boolean sRequesting;
    private static final List<TokenListener> sWaitingListeners = new ArrayList<>();

    public static void initialize() {
        String gameServiceId = getGameServiceId();
        if (gameServiceId == null) {
            bfgLog.i(TAG, "No game service id, no game token");
            return;
        }
        boolean startRequest;
        synchronized (sLock) {
            sToken = bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null);
            // A listener that waited before this may have started the request already.
            startRequest = !sRequesting;
            sRequesting = true;
        }
        if (startRequest) {
            requestToken(gameServiceId);
        }
    }

    /**
     * The configured game service id, or null; does not block.
     */
    @Nullable
    public static String getGameServiceId() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER, null);
    }

    /**
     * Calls the listener once a token is known: at once when one is held, else when the token
     * server answers. Without a game service id, or when the request fails, onError is called.
     */
    public static void waitForToken(@NonNull TokenListener listener) {
        String gameServiceId = getGameServiceId();
        if (gameServiceId == null) {
            listener.onError(new IllegalStateException("No game service id"));
            return;
        }
        String token;
        boolean startRequest = false;
        synchronized (sLock) {
            token = sToken;
            if (token == null) {
                sWaitingListeners.add(listener);
                startRequest = !sRequesting;
                sRequesting = true;
            }
        }
        if (token != null) {
            listener.onCompletion(token);
        } else if (startRequest) {
            requestToken(gameServiceId);
        }
    }

    private static void requestToken(@NonNull String gameServiceId) {
        String url = bfgUtils.standardizeGetURL(BFG_SETTING_GAME_TOKEN_SERVER, DEFAULT_GAME_TOKEN_SERVER, "VAR_SERVER/gametoken/v1/") + Uri.encode(gameServiceId);
        MockableJsonObjectRequest request = new MockableJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String token = response.optString("token");
                        if (TextUtils.isEmpty(token)) {
                            requestFinished(null, new Exception("Token server answered without a token: " + response));
                        } else {
                            requestFinished(token, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFinished(null, error);
                    }
                });
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    /**
     * A new token replaces the held one, is kept in settings and goes to the waiting listeners;
     * replacing a different held token posts the refreshing notification. On failure the held
     * token, if any, stays.
     */
    private static void requestFinished(@Nullable String token, @Nullable Exception error) {
        List<TokenListener> waiting;
        boolean refreshed = false;
        synchronized (sLock) {
            sRequesting = false;
            if (token != null) {
                refreshed = sToken != null && !sToken.equals(token);
                sToken = token;
            }
            waiting = new ArrayList<>(sWaitingListeners);
            sWaitingListeners.clear();
        }
        if (token != null) {
            bfgSettings.set(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, token);
            bfgSettings.write();
            if (refreshed) {
                NSNotificationCenter.PostNotification(NSNotification.notificationWithName(BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION, null), 0);
            }
        } else {
            bfgLog.e(TAG, "Game token request failed: " + error);
        }
        for (TokenListener listener : waiting) {
            if (token != null) {
                listener.onCompletion(token);
            } else {
                listener.onError(error);
            }
        }
    }
}
