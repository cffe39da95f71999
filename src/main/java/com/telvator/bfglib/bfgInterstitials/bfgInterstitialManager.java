/*
 * Fetches interstitial scenarios for named placements from a scenario service, downloads their
 * images into a Volley disk cache, and drives a bfgInterstitialActivity that presents them.
 * showPlacement claims the presenting slot, arms a five-second expiry timer and calls
 * cachePlacement, which waits for a game token and a Rave ID, requests the scenario JSON, reduces
 * it to one language, validates it and downloads every asset before reporting completion. The
 * activity attaches through attachPresentingActivity, and the navigation, purchase and dismissal
 * callbacks each log tracking, clear the presentation and notify dismissal. Presentation state
 * lives on one shared instance, and mPresentingId is bumped on each clear so late callbacks from
 * an abandoned show are dropped. initialize must complete before getInstance returns or any
 * request can be queued.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Private singleton serving two roles: the Manager callbacks the interstitial activity reports
 * user actions to, and the PlacementProvider hooks (isPresenting, logPlacement, isEnabled) used by
 * bfgPlacementsInternal.
 */
public class bfgInterstitialManager implements bfgInterstitialActivity.Manager, bfgPlacementsInternal.PlacementProvider {
    private static final String TAG = bfgInterstitialManager.class.getSimpleName();
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    /**
     * Written as "max-age=259200" into image responses that arrive without a Cache-Control header,
     * so the disk cache keeps those images.
     */
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 259200; // 3 Days in seconds
    private static final String DEFAULT_INTERSTITIAL_SERVER_URL = "https://scenario.service.example/scenario/v2/scenario";
    /**
     * Used both as the transition request's own timeout and as the longest time
     * TransitionDispatchService blocks waiting for that request.
     */
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 4500;
    /**
     * Per-image request timeout; each image request makes a single attempt with no retries.
     */
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * Used three ways: the delay of the show expiry timer, the timeout of the scenario request,
     * and the timeOutSeconds value (5) sent with every error report.
     */
    private static final int SHOW_TIMEOUT_MS = 5000;

    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes for the Volley disk cache kept under the app's cache
     * directory.
     */
    private static final int DISK_CACHE_SIZE = 15 * 1024 * 1024;

    /**
     * Created eagerly; every static entry point and the transition service operate on this one
     * instance.
     */
    private static final bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();
    /**
     * Opened once initialize succeeds; getInstance blocks on it until then.
     */
    private static final Gateway sGateway = new Gateway(TAG);

    /**
     * Non-null from the moment a show is accepted until the presentation is cleared; isPresenting
     * and the "already showing" check both test it.
     */
    private String mPresentingPlacement = null;
    /**
     * Set when all assets have downloaded; kept so an activity that attaches after that moment can
     * still be given the scenario.
     */
    private bfgInterstitialScenarioParam mPresentingScenario = null;
    /**
     * Set only by attachPresentingActivity and cleared only by detachPresentingActivity with the
     * same activity.
     */
    private bfgInterstitialActivity mPresentingActivity = null;
    /**
     * Listener of the current show; cleared together with the placement, so callbacks after a
     * clear usually find it null.
     */
    private PlacementListener mPresentingListener = null;
    /**
     * Kept across presentations; only replaced by a later tracking event with a nonzero clicked
     * value.
     */
    private bfgInterstitialTrackingParams mLastClickedParam;
    /**
     * Generation counter of shows. Callbacks capture its value when a show starts and compare
     * later; clearPresenting increments it, which marks every in-flight callback of the old show
     * as stale.
     */
    private int mPresentingId = 0;

    /**
     * Non-null only while a show waits for its scenario. onScenarioFetched opens the activity only
     * while it is still set, and onCompletion cancels it.
     */
    private Timer mShowExpirationTimer;
    /**
     * Guards the timer and the show callbacks. Java monitors are reentrant, so isShowingInSync and
     * clearPresenting can run while a caller already holds it.
     */
    private Object mInterstitialManagerLock = new Object();

    /**
     * Created and started in initialize; every scenario, image and transition request goes through
     * this queue, so nothing can be queued before initialization.
     */
    private RequestQueue mRequestQueue;

    private bfgInterstitialManager() { }

    public synchronized static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // With a null context nothing is set up and the gateway stays closed, so getInstance keeps
        // waiting.
        if (bfgAssert.isNotNull(bfgManager.getBaseContext(), "Unable to initialize Interstitial Manager. Context cannot be null.")) {
            String cachePath = bfgManager.getBaseContext().getCacheDir().getAbsolutePath() + "/bfginterstitials";
            Cache diskCache = new DiskBasedCache(new File(cachePath), DISK_CACHE_SIZE);
            Network network = new BasicNetwork(new HurlStack());
            sSharedInstance.mRequestQueue = new RequestQueue(diskCache, network);
            // The observer is named by the method string "handleTokenChangeNotification", so that
            // string and the method name must stay matching.
            NSNotificationCenter.AddObserver(sSharedInstance, "handleTokenChangeNotification", "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null);
            sSharedInstance.mRequestQueue.start();
            // Registration lets bfgPlacementsInternal route logPlacement, isPresenting and
            // isEnabled calls to this instance.
            bfgPlacementsInternal.registerProvider(sSharedInstance);
            // A missing game service id is only logged here; isEnabled reports the same condition
            // to the placements system.
            if (bfgGameTokenManager.getGameServiceId() == null) {
                bfgLog.i(TAG, "Disabled, no game service id");
            }
            bfgLog.debug(TAG, "STARTUP: initialize completed");
            // Opened last, so callers released from getInstance see a started queue and a
            // registered provider.
            sGateway.open();
        }
    }

    /**
     * Blocks the calling thread until initialize has completed successfully.
     */
    public static bfgInterstitialManager getInstance() {
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Returns the tracking params of the most recent clicked event, or null before any click;
     * ending a presentation does not reset it.
     */
    public static bfgInterstitialTrackingParams lastClickedTracking() {
        return sSharedInstance.mLastClickedParam;
    }

    /**
     * Public show path; deferOnSuppression is false, so a suppressed placement reports an error
     * and is not queued for later.
     */
    public static void showPlacement(final String placementKey, final PlacementListener listener) {
        sSharedInstance.showPlacement(placementKey, false, listener);
    }

    /**
     * Prefetch path: onScenarioFetched always returns true, so assets always download; it never
     * touches the presenting state or the expiry timer.
     */
    public static void cachePlacement(final String placementKey, final CacheListener listener) {
        sSharedInstance.cachePlacement(placementKey, new InternalCacheListener() {
            public boolean onScenarioFetched() {
                return true;
            }

            public void onCompletion(bfgInterstitialScenarioParam scenario) {
                if (listener != null) {
                    // Only the scenario id reaches the public listener; the scenario object stays
                    // internal.
                    listener.onCompletion(placementKey, scenario.id);
                }
            }

            public void onError(Exception exception) {
                if (listener != null) {
                    listener.onError(placementKey, exception);
                }
            }
        });
    }

    protected static void attachPresentingActivity(bfgInterstitialActivity presentingActivity) {
        // Accepts only the first activity, and only while a show is pending; a second instance, or
        // one started with no pending placement, is ignored.
        if (sSharedInstance.mPresentingActivity == null && sSharedInstance.mPresentingPlacement != null    ) {
            bfgPlacements.sharedInstance().setSuppressPlacement(true);
            bfgManager.pauseApp();
            sSharedInstance.mPresentingActivity = presentingActivity;
            // Covers both orders: if the scenario is already stored it is presented now, otherwise
            // onCompletion presents it on this activity once assets finish, so one
            // presentWithScenario call happens either way.
            if (sSharedInstance.mPresentingScenario != null) {
                presentingActivity.presentWithScenario(sSharedInstance.mPresentingScenario);
            }
        }
    }

    protected static void detachPresentingActivity(bfgInterstitialActivity presentingActivity) {
        // Only the attached activity can release the slot. This undoes attach (resumes the app,
        // lifts suppression) and resets all presentation fields, but leaves mPresentingId
        // unchanged.
        if (presentingActivity == sSharedInstance.mPresentingActivity) {
            sSharedInstance.mPresentingActivity = null;
            sSharedInstance.mPresentingPlacement = null;
            sSharedInstance.mPresentingScenario = null;
            sSharedInstance.mPresentingListener = null;
            bfgManager.resumeApp();
            bfgPlacements.sharedInstance().setSuppressPlacement(false);
        }
    }

    /**
     * Localizes a scenario in place: any value that is an object holding the given language key is
     * replaced by that entry, then objects inside arrays are processed the same way. For example,
     * with language "en", {"title":{"en":"Hi","fr":"Salut"}} becomes {"title":"Hi"}.
     */
    @SuppressWarnings("unchecked")
    private static void flattenJSON(JSONObject json, String language) {
        Iterator<String> jsonKeys = json.keys();
        String key;
        while (jsonKeys.hasNext()) {
            key = jsonKeys.next();
            try {
                JSONObject language_obj =
                     (json.get(key) instanceof JSONObject)
                        ? (JSONObject)json.get(key)
                        : null;
                if (language_obj != null) {
                    // An object without the requested language is kept as a nested object.
                    if (language_obj.has(language) && language_obj.get(language) != null) {
                        json.put(key, language_obj.get(language));
                    }
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
        // The second pass descends only into objects stored inside arrays; an object that is a
        // direct value and lacks the language key is not searched further.
        jsonKeys = json.keys();
        while (jsonKeys.hasNext()) {
            key = jsonKeys.next();
            try {
                JSONArray arr =
                     (json.get(key) instanceof JSONArray)
                        ? (JSONArray)json.get(key)
                        : null;
                // Array elements that are not objects, such as strings, are left as they are.
                if (arr != null) {
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject obj =
                             (arr.get(i) instanceof JSONObject)
                                ? (JSONObject)arr.get(i)
                                : null;
                        if (obj != null) {
                            flattenJSON(obj, language);
                        }
                    }
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("unused")
    public void handleTokenChangeNotification(NSNotification notification) {
        if (mPresentingPlacement != null) {
            bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
        }
        clearPresenting();
        notifyDismissed(null);
    }

    private void showPlacement(final String placementKey, final boolean deferOnSuppression, final PlacementListener listener) {
        // Offline requests fail right away and change no state.
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            bfgLog.e(TAG, "Attempted to show placement while offline. Ignoring " + placementKey);
            if (listener != null) {
                listener.onError(placementKey, new Exception("No connection"));
            }
        }
        else if (mPresentingPlacement != null) {
            bfgLog.e(TAG, "Attempted to show " + placementKey + " while " + mPresentingPlacement + " is showing");
            if (listener != null) {
                listener.onError(placementKey, new Exception("Already showing " + mPresentingPlacement));
            }
        }
        else {
            // Claims the slot before any asynchronous work, so a second show during the fetch is
            // refused by the check above.
            mPresentingPlacement = placementKey;
            mPresentingListener = listener;
            // Captures the generation this show belongs to; every callback below compares it with
            // mPresentingId through isShowingInSync.
            final int showingId = mPresentingId;
            synchronized (mInterstitialManagerLock) {
                // Fires after SHOW_TIMEOUT_MS unless onCompletion or clearPresenting cancels it
                // first; when it fires the show is cleared and the listener gets a timeout error.
                mShowExpirationTimer = new Timer();
                mShowExpirationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (mInterstitialManagerLock) {
                            mShowExpirationTimer = null;
                            // clearPresenting may reset the listener, so keep it for the error callback
                            PlacementListener presentingListener = mPresentingListener;
                            clearPresenting();
                            // With 5000 ms this yields "Interstitial timed out after 5s";
                            // toSeconds truncates, so 5999 ms would also read 5s.
                            Exception e = new Exception(String.format(Locale.US, "Interstitial timed out after %ss", TimeUnit.MILLISECONDS.toSeconds(SHOW_TIMEOUT_MS)));
                            logErrorWithMessage(placementKey, e.getMessage());
                            if (presentingListener != null) {
                                presentingListener.onError(placementKey, e);
                            }
                        }
                    }
                }, SHOW_TIMEOUT_MS);
                cachePlacement(placementKey, new InternalCacheListener() {
                    @Override
                    public boolean onScenarioFetched() {
                        // The return value decides whether asset downloads start; false stops the
                        // chain here.
                        boolean okToContinue = false;
                        synchronized (mInterstitialManagerLock) {
                            okToContinue = isShowingInSync(showingId, placementKey, listener);
                            if (okToContinue) {
                                // Suppression is checked only once the scenario has arrived. The
                                // logPlacement path defers the placement to bfgPlacementsInternal,
                                // and every caller gets a suppression error before the slot is
                                // cleared.
                                if (bfgPlacementsInternal.placementsAreSuppressed()) {
                                    bfgLog.debug(TAG, "Placements suppressed, not showing " + placementKey);
                                    if (deferOnSuppression) {
                                        bfgPlacementsInternal.deferPlacement(placementKey, sSharedInstance);
                                    }
                                    if (mPresentingListener != null) {
                                        mPresentingListener.onError(placementKey, new Exception("Placements suppressed"));
                                    }
                                    clearPresenting();
                                    okToContinue = false;
                                } else if (mShowExpirationTimer != null) {
                                    // The activity is opened before the assets download, so it can
                                    // attach while images are still loading and receive the
                                    // scenario later.
                                    bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);
                                }
                            }
                        }
                        return okToContinue;
                    }

                    @Override
                    public void onCompletion(bfgInterstitialScenarioParam scenario) {
                        synchronized (mInterstitialManagerLock) {
                            // The timer is cancelled even when the show is stale, so it cannot
                            // fire after the download has finished.
                            if (mShowExpirationTimer != null) {
                                mShowExpirationTimer.cancel();
                                mShowExpirationTimer = null;
                            }
                            if (isShowingInSync(showingId, placementKey, listener)) {
                                // Stored first so an activity that attaches later still gets it
                                // from attachPresentingActivity.
                                mPresentingScenario = scenario;
                                if (mPresentingActivity != null) {
                                    mPresentingActivity.presentWithScenario(scenario);
                                }
                                if (mPresentingListener != null) {
                                    // onShown fires once assets are ready, whether or not an
                                    // activity has attached yet.
                                    mPresentingListener.onShown(mPresentingPlacement, scenario.id);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        synchronized (mInterstitialManagerLock) {
                            // Only the current show reports the error; a stale one has already
                            // been told "Placement cancelled" by isShowingInSync.
                            if (isShowingInSync(showingId, placementKey, listener)) {
                                clearPresenting();
                                if (listener != null) {
                                    listener.onError(placementKey, exception);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns whether the captured generation is still current. As a side effect, a stale show's
     * listener receives a "Placement cancelled" error on every call, so one stale show can be told
     * this more than once.
     */
    private boolean isShowingInSync(int showingId, String placementKey, PlacementListener listener) {
        boolean result = true;
        synchronized (mInterstitialManagerLock) {
            if (showingId != mPresentingId) {
                if (listener != null) {
                    listener.onError(placementKey, new Exception("Placement cancelled"));
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Ends the current show if there is one: bumps the generation, stops the expiry timer and
     * either asks the attached activity to end or resets the fields directly.
     */
    private void clearPresenting() {
        synchronized (mInterstitialManagerLock) {
            if (mPresentingPlacement != null) {
                ++mPresentingId;
                if (mShowExpirationTimer != null) {
                    mShowExpirationTimer.cancel();
                    mShowExpirationTimer = null;
                }
                // With an activity attached the fields stay set until detachPresentingActivity
                // runs, so a notifyDismissed right after this call reaches the listener only in
                // that case.
                if (mPresentingActivity != null) {
                    mPresentingActivity.endPresentation();
                }
                else {
                    mPresentingPlacement = null;
                    mPresentingScenario = null;
                    mPresentingListener = null;
                }
            }
        }
    }

    /**
     * Resolves a scenario for the placement in three asynchronous stages: game token, Rave ID,
     * then the scenario request, with asset downloads afterwards. Failures at each stage go to
     * listener.onError.
     */
    private void cachePlacement(final String placementKey, final InternalCacheListener listener) {
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(final String token) {
                bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
                    @Override
                    public void onComplete(String raveId) {
                        synchronized (mInterstitialManagerLock) {
                            // The service base URL can be overridden through the
                            // bfg_interstitial_service setting.
                            String baseServiceURL = bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL);
                            // Produces
                            // base?user=<raveId>:raveid&gametoken=<token>&placement=<key>&timezone=<zone
                            // id>, where the zone id is the default zone's ID, for example
                            // "Europe/Paris".
                            String serviceURL = String.format(Locale.US, "%s?user=%s:raveid&gametoken=%s&placement=%s&timezone=%s", baseServiceURL, raveId, token, placementKey, TimeZone.getDefault().getID());
                            MockableJsonObjectRequest request = new MockableJsonObjectRequest(Request.Method.GET, serviceURL, null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            synchronized (mInterstitialManagerLock) {
                                                // A null response is only logged.
                                                if (response == null) {
                                                    bfgLog.debug(TAG, "Scenario response was null or invalid. Placement [" + placementKey + "] not shown");
                                                } else {
                                                    String language;
                                                    try {
                                                        // The top-level "language" field is required;
                                                        // without it the listener gets the JSON error and
                                                        // the failure is reported.
                                                        language = response.getString("language");
                                                    } catch (JSONException e) {
                                                        if (listener != null) {
                                                            listener.onError(e);
                                                        }
                                                        logErrorWithException(placementKey, e);
                                                        return;
                                                    }
                                                    // Flattening runs before Gson, so localized fields
                                                    // are plain values by the time the scenario object
                                                    // is mapped.
                                                    flattenJSON(response, language);
                                                    Gson gson = new Gson();
                                                    final bfgInterstitialScenarioParam scenario = gson.fromJson(response.toString(), bfgInterstitialScenarioParam.class);
                                                    // A scenario failing jsonIsValid is reported and
                                                    // never downloads assets.
                                                    if (!scenario.jsonIsValid()) {
                                                        Exception e = new Exception("Scenario failed to conform to requirements");
                                                        if (listener != null) {
                                                            listener.onError(e);
                                                        }
                                                        logErrorWithException(placementKey, e);
                                                    } else if (!repushShouldBeIgnored(scenario)) {
                                                        // With no listener to ask, assets download
                                                        // unconditionally.
                                                        if (listener == null || listener.onScenarioFetched()) {
                                                            downloadAllGraphicAssets(scenario, listener, placementKey);
                                                        }
                                                    } else {
                                                        if (listener != null) {
                                                            listener.onError(new Exception("Ignoring Reprompt for Push Notifications interstitial because notifications are already enabled"));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Volley failures go straight to the listener without
                                            // an error report.
                                            if (listener != null) {
                                                listener.onError(error);
                                            }
                                        }
                                    }) {
                                @Override
                                public Map getHeaders() throws AuthFailureError {
                                    Map headers = new HashMap();
                                    String credentials = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
                                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                                    headers.put("Authorization", auth);
                                    return headers;
                                }
                            };
                            // One attempt with a SHOW_TIMEOUT_MS timeout and no backoff; caching
                            // is off, so every call fetches the scenario afresh.
                            request.setRetryPolicy(new DefaultRetryPolicy(SHOW_TIMEOUT_MS, 0, 0));
                            request.setShouldCache(false);
                            mRequestQueue.add(request);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean repushShouldBeIgnored(bfgInterstitialScenarioParam scenario) {
        boolean repushFound = false;
        for (bfgInterstitialTransitionParam interstitialTransitionParam : scenario.transitions) {
            if (interstitialTransitionParam.type.equalsIgnoreCase("REPUSH")) {
                repushFound = true;
                break;
            }
        }
        return !repushFound ? false : bfgPushManager.areNotificationsEnabled();
    }

    private void downloadAllGraphicAssets(final bfgInterstitialScenarioParam scenario, final InternalCacheListener listener, final String placementKey) {
        // allAssets supplies the image URLs that must all be cached before the scenario counts as
        // complete.
        List<String> allAssetUrls = scenario.allAssets();
        // Pending requests keyed by URL; a URL listed twice collapses to a single queued request.
        final Map<String, ImageRequest> loadRequests = new HashMap<>();

        for (final String assetUrl : allAssetUrls) {
            // Width and height 0 decode the image at full size; ARGB_8888 keeps full colour depth.
            ImageRequest imageRequest = new ImageRequest(assetUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            synchronized (mInterstitialManagerLock) {
                                // The bitmap is stored on the scenario itself, which is how the
                                // presenting activity later gets its images.
                                scenario.cacheImage(assetUrl, response);

                                loadRequests.remove(assetUrl);
                                // Completion fires when the last pending URL is removed; with
                                // three assets, the third successful response triggers
                                // onCompletion.
                                if (loadRequests.size() == 0) {
                                    if (listener != null) {
                                        listener.onCompletion(scenario);
                                    }
                                }
                            }
                        }
                    },
                    0,
                    0,
                    Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            synchronized (mInterstitialManagerLock) {
                                // The first failure wins: it cancels the remaining requests and
                                // empties the map, so later errors find it empty and do nothing,
                                // and onError fires once.
                                if (loadRequests.size() != 0) {
                                    loadRequests.remove(assetUrl);
                                    for (Map.Entry<String, ImageRequest> entry : loadRequests.entrySet()) {
                                        entry.getValue().cancel();
                                    }
                                    loadRequests.clear();
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                    logErrorWithException(placementKey, error);
                                }
                            }
                        }
                    })
            {
                @Override
                protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                    // Volley's cache honours Cache-Control; adding max-age when the server sends
                    // none keeps images in the disk cache for three days.
                    if (response.headers.get(CACHE_CONTROL_HEADER) == null) {
                        response.headers.put(CACHE_CONTROL_HEADER, String.format(Locale.US, "max-age=%d", DEFAULT_CACHE_HEADER_EXPIRATION_S));
                    }
                    return super.parseNetworkResponse(response);
                }
            };
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, 0));
            loadRequests.put(assetUrl, imageRequest);
        }

        // Requests are queued only after the map is complete, so an early response cannot find it
        // empty before the remaining assets have been added.
        for (ImageRequest request : loadRequests.values()) {
            mRequestQueue.add(request);
        }
    }

    /**
     * A null exception yields an empty message, and a null message falls back to toString, so the
     * report always carries some text.
     */
    private static void logErrorWithException(final String placementKey, final Exception exception) {
        if (exception == null) {
            logErrorWithMessage(placementKey, "");
        } else {
            logErrorWithMessage(placementKey, exception.getMessage() == null ? exception.toString() : exception.getMessage());
        }
    }

    private static void logErrorWithMessage(final String placementKey, final String message) {
        // Logs locally and sends an "interstitialError" event with channel source, placement,
        // message and timeout seconds.
        bfgLog.e(TAG, String.format(Locale.US, "Error for %s: %s", placementKey, message));

        Hashtable<String, Object> params = new Hashtable<>();
        params.put("channelSource", "BFinterstitials");
        params.put("placementName", placementKey);
        // Guards against a null message so the Hashtable never receives a null value, which
        // Hashtable rejects.
        params.put("message", message == null ? "" : message);
        params.put("timeOutSeconds", (int) TimeUnit.MILLISECONDS.toSeconds(SHOW_TIMEOUT_MS));

        bfgReporting.sharedInstance().logGenericError("interstitialError", params);
    }

    private void handleTracking(final bfgInterstitialTrackingParams trackingParams) {
        // A null tracking object is ignored; otherwise the event is always logged, and click
        // handling happens only when clicked is nonzero.
        if (trackingParams != null) {

            if (trackingParams.clicked != 0) {
                // Remembered so lastClickedTracking can expose it after the presentation ends.
                mLastClickedParam = trackingParams;
                if (mPresentingListener != null) {
                    mPresentingListener.onClicked(mPresentingPlacement, trackingParams.channelSourceId);
                }
            }

            bfgReporting.sharedInstance().logTracking(trackingParams);
        }
    }

    //region bfgInterstitialActivity.Manager

    @Override
    public void failedToDeliverPayload(bfgInterstitialActivity activity) {
        // Only logs; the presentation is not cleared here.
        bfgLog.e(TAG, "Payload deliver failed for " + mPresentingPlacement);
    }

    @Override
    public void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // The payload is broadcast as a BFG_NOTIFICATION_PLACEMENT_PAYLOAD notification; a null
        // payload is dropped.
        if (nc != null && payload != null) {
            nc.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_PAYLOAD", payload), 0L);
        }
    }

    @Override
    public void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
    }

    @Override
    public void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        // Order matters: tracking first, then clear, then notify; the dismissal callback reaches
        // the listener only if an activity is still attached.
        handleTracking(trackingParams);
        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);

        // An empty URL is only logged; the presentation is still cleared and dismissal notified,
        // as in the other navigation callbacks.
        if (!TextUtils.isEmpty(url)) {
            bfgManager.sharedInstance().navigateToURL(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);

        if (!TextUtils.isEmpty(url)) {
            // Internal URLs open in the library's web browser view instead of an external app.
            bfgManager.sharedInstance().showWebBrowser(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        // The deep link is started from the interstitial activity; if no app handles it, the
        // failure is logged and dismissal proceeds.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + url);
            }
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);

        if (!TextUtils.isEmpty(url)) {
            Uri externalUri = Uri.parse(url);
            String finalUrl = externalUri.toString();

            // The Google advertising id is preferred over the Android id; a URL already holding
            // ?a=1 becomes ?a=1&google_aid=<id>, and the result is passed to navigateToURL with a
            // second argument of true.
            if (bfgUtils.googleAid() != null) {
                finalUrl = externalUri.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
            } else if (bfgUtils.getUniqueIdentifier() != null) {
                finalUrl = externalUri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
            } else {
                bfgLog.e(TAG, "Unable to add identifying query parameter to external url.");
            }

            ((bfgManagerInternal)bfgManager.sharedInstance()).navigateToURL(finalUrl, true);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);

        if (!TextUtils.isEmpty(url)) {
            bfgManager.sharedInstance().navigateToURL(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);

        if (!TextUtils.isEmpty(url)) {
            // Identity values are added as query parameters to the survey URL before it opens in
            // the web browser.
            String raveId = bfgRave.sharedInstance().currentRaveId();
            String bfgUDID = bfgUtils.bfgUDID();
            String sessionId = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).playSessionId;
            String androidId = bfgUtils.getUniqueIdentifier();
            String googleAdId = bfgUtils.googleAid();
            String amazonAdId = bfgUtils.amazonAid();
            // When the Google ad id is empty the parameter becomes amazonAdvertisingId with the
            // Amazon id, otherwise googleAdvertisingId with the Google id.
            String adParam = TextUtils.isEmpty(googleAdId) ? "amazonAdvertisingId" : "googleAdvertisingId";


            Uri.Builder builder = Uri.parse(url).buildUpon();
            Uri surveyUri = builder.appendQueryParameter("raveID", raveId)
                    .appendQueryParameter("BFGUDID", bfgUDID)
                    .appendQueryParameter("sessionID", sessionId)
                    .appendQueryParameter("androidId", androidId)
                    .appendQueryParameter(adParam, TextUtils.isEmpty(googleAdId) ? amazonAdId : googleAdId)
                    .build();

            bfgManager.sharedInstance().showWebBrowser(surveyUri.toString());
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestPurchase(bfgInterstitialActivity activity, String productId, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);

        if (!TextUtils.isEmpty(productId)) {
            // A purchase starts only when bfgPurchase accepts the product id; otherwise it is
            // logged and the interstitial is still dismissed.
            if (bfgPurchase.sharedInstance().canStartPurchase(productId)) {
                bfgPurchase.sharedInstance().beginPurchase(productId);
            } else {
                bfgLog.e(TAG, "Unable to start purchase for " + productId);
            }
        } else {
            bfgLog.e(TAG, "Unable to purchase with null productId. Bad data in interstitial from server.");
        }

        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestRepush(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        // The presentation is cleared and dismissal notified before the settings screen opens.
        clearPresenting();
        notifyDismissed((trackingParams != null) ? trackingParams.channelSourceId : null);
        Intent intent = new Intent();
        Activity parentActivity = bfgManager.getParentViewController();

        // Without a parent activity the interstitial activity is used to launch settings.
        if (parentActivity == null) {
            bfgLog.w(TAG,"Unable to get parent activity - launching settings from interstitial activity");
            parentActivity = activity;
        }

        String packageName = parentActivity.getPackageName();
        // From API 21 the app's notification settings open directly; both the standard package
        // extra and the app_package/app_uid extras are filled, the uid coming from the
        // interstitial activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            // Before API 21 the app details screen is opened for the package URI instead.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setData(Uri.parse("package:" + packageName));
        }

        parentActivity.startActivity(intent);
    }

    @Override
    public void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
    }

    @Override
    public void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition) {
        // The transition id travels as the intent's data URI; the service reports the transition
        // on its own worker thread.
        Intent transitionIntent = new Intent(activity, TransitionDispatchService.class);
        transitionIntent.setData(Uri.parse(transition.id));
        activity.startService(transitionIntent);
    }

    //endregion

    //region bfgPlacementsInternal.PlacementProvider

    @Override
    public boolean isPresenting() {
        // True while a show is in progress, which spans the scenario fetch as well as the time on
        // screen.
        return (mPresentingPlacement != null);
    }

    @Override
    public void logPlacement(String name) {
        // Debug mode hands the placement to the debug UI, an open Rave modal skips it, and
        // otherwise it is shown with no listener and with deferral on suppression.
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(name);
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
        } else {
            sSharedInstance.showPlacement(name, true, null);
        }
    }

    //endregion

    @Override
    public void onResume(Activity resumingActivity) { }
    /**
     * No work is needed on activity resume or pause.
     */
    @Override
    public void onPause() { }

    /**
     * Reports dismissal for the placement still recorded; after a clear without an attached
     * activity the listener is null and nothing is sent.
     */
    private void notifyDismissed(String channelSourceId) {
        if (sSharedInstance.mPresentingListener != null) {
            sSharedInstance.mPresentingListener.onDismissed(sSharedInstance.mPresentingPlacement, channelSourceId);
        }
    }

    /**
     * Public callbacks for one show: onShown after assets load, onClicked for clicked tracking
     * events, onError for any failure or cancellation, onDismissed after a navigation or dismissal
     * action.
     */
    public interface PlacementListener {
        public void onShown(String placement, String scenarioId);
        public void onClicked(String placement, String channelSourceId);
        public void onError(String placement, Exception exception);
        public void onDismissed(String placement, String channelSourceId);
    }

    /**
     * Callbacks for a prefetch started by the static cachePlacement.
     */
    public interface CacheListener {
        public void onCompletion(String placement, String scenarioId);
        public void onError(String placement, Exception exception);
    }

    /**
     * Internal pipeline callbacks; onScenarioFetched runs after the scenario is validated and its
     * return value decides whether assets download.
     */
    private interface InternalCacheListener {
        public boolean onScenarioFetched();
        public void onCompletion(bfgInterstitialScenarioParam scenario);
        public void onError(Exception exception);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when a game service id is available.
        return bfgGameTokenManager.getGameServiceId() != null;
    }

    /**
     * Reports a performed transition to the transition service as a blocking POST on the
     * IntentService worker thread.
     */
    public static class TransitionDispatchService extends IntentService {
        public TransitionDispatchService() {
            super("TransitionDispatchService");
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onHandleIntent(Intent intent) {
            // Intents without a data URI carry no transition id and are dropped.
            if (intent.getData() == null) {
                bfgLog.e(TAG, "Null data in intent provided to transition service.");
            }
            else {
                String transitionId = intent.getData().toString();
                // The game token is read from settings rather than waited for; without one no
                // request is made.
                String gameToken = bfgSettings.getString("game_service_token", null);
                if (gameToken == null) {
                    bfgLog.e(TAG, "Cannot transition properly due to invalid game token.");
                }
                else {
                    // Produces
                    // base/<transitionId>?user=<raveId>:raveid&gametoken=<token>&timezone=<zone
                    // id>; the base can be overridden through bfg_interstitial_transition_service.
                    String serviceURL = String.format(Locale.US, "%s/%s?user=%s:raveid&gametoken=%s&timezone=%s", bfgSettings.getString("bfg_interstitial_transition_service", "https://scenario.service.example/scenario/v1/transitions"), transitionId, bfgRave.sharedInstance().currentRaveId(), gameToken, TimeZone.getDefault().getID());
                    RequestFuture<String> future = RequestFuture.newFuture();
                    // The future serves as both success and error listener, so get() returns the
                    // response body or throws ExecutionException carrying the Volley error.
                    MockableStringRequest request = new MockableStringRequest(Request.Method.POST, serviceURL, future, future) {
                        @Override
                        public Map getHeaders() throws AuthFailureError {
                            Map headers = new HashMap();
                            String credentials = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
                            // Same Basic Authorization header as the scenario request,
                            // Base64-encoded without line wrapping.
                            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    request.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, 0));
                    request.setShouldCache(false);
                    // Uses the shared queue, so initialize must have run before any transition
                    // intent is handled.
                    sSharedInstance.mRequestQueue.add(request);

                    try {
                        // Blocks the worker for at most 4500 ms; the response body is discarded
                        // and every failure is only logged.
                        future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        bfgLog.e(TAG, "Dispatch for transition " + transitionId + " interrupted" );
                    } catch (ExecutionException e) {
                        bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionId );
                    } catch (TimeoutException e) {
                        bfgLog.e(TAG, "Dispatch of transition " + transitionId + " timed out" );
                    }
                }
            }
        }
    }
}
