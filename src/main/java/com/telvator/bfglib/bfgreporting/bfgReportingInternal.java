/*
 * Implements each reporting call by wrapping its data in bfgMTSWrapperParams filled with the
 * common identifiers, then passing it to sendEventImmediately with queueEvent true. Event data is
 * either a typed params object or a Hashtable built by table, which drops null values. Separately,
 * four GDN counters and the sSDKStats table share the sSDKStats lock: updateGDNStats folds the
 * counters into the table, and sendSDKStats sends the table and empties it.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgAppUtils;

import java.util.Hashtable;

/**
 * The bfgReporting singleton, plus the session and statistics calls that only the SDK makes.
 * Every event is posted to VAR_SERVER/telemetry/eventType/v1/ and queued until it is answered.
 */
public class bfgReportingInternal extends bfgReporting
{
    /**
     * The statistics of the current log session, sent by sendSDKStats.
     */
    private static final Hashtable<String, Object> sSDKStats = new Hashtable<>();
    /**
     * Guarded by the sSDKStats monitor; every read and write of these counters in this class
     * happens inside synchronized (sSDKStats).
     */
    private static int sGDNNotShown;
    private static int sGDNDynamicShown;
    private static int sGDNStaticShown;
    private static int sGDNNoInternet;

    private static class bfgReportingInternal_SingletonWrapper
    {
        static final bfgReportingInternal INSTANCE = new bfgReportingInternal();
    }

    @NonNull
    public static bfgReportingInternal sharedInstance()
    {
        return bfgReportingInternal_SingletonWrapper.INSTANCE;
    }

    private bfgReportingInternal()
    {
    }

    /**
     * Starts the statistics of a new session; GDN counts not yet folded in are kept.
     */
    public static void beginLogSession()
    {
        synchronized (sSDKStats)
        {
            sSDKStats.clear();
        }
    }

    /**
     * Moves the GDN counts into the session statistics.
     */
    public static void updateGDNStats()
    {
        synchronized (sSDKStats)
        {
            sSDKStats.put("gdnNotShown", sGDNNotShown);
            sSDKStats.put("gdnDynamicShown", sGDNDynamicShown);
            sSDKStats.put("gdnStaticShown", sGDNStaticShown);
            sSDKStats.put("gdnNoInternet", sGDNNoInternet);
            // The reset makes each call carry only what was recorded since the last one. Because
            // put replaces rather than adds, a second call before sendSDKStats overwrites the
            // earlier counts: 3 not-shown, update, 2 more, update leaves gdnNotShown at 2.
            sGDNNotShown = sGDNDynamicShown = sGDNStaticShown = sGDNNoInternet = 0;
        }
    }

    /**
     * Sends the session statistics as one event, then clears them.
     */
    public static void sendSDKStats()
    {
        Hashtable<String, Object> stats;
        synchronized (sSDKStats)
        {
            // Copy and clear happen under one lock, so a record made meanwhile lands in the next
            // batch; the send itself runs outside the lock.
            stats = new Hashtable<>(sSDKStats);
            sSDKStats.clear();
        }
        // An empty table sends nothing; GDN counts appear in the event only if updateGDNStats ran
        // before.
        if (!stats.isEmpty())
        {
            sharedInstance().sendEvent("bfgSdkStats", stats);
        }
    }

    /**
     * ratingType is one of bfgRating's "yes", "no", "later" or "button".
     */
    public static void updateRatingType(String ratingType)
    {
        synchronized (sSDKStats)
        {
            sSDKStats.put("ratingType", ratingType);
        }
    }

    @Override
    public void sendEventImmediately(bfgMTSWrapperParams params, String url, boolean queueEvent)
    {
        // Each call makes a new event with a new random id, so sending the same params twice gives
        // two separate events.
        bfgReportableEvent event = new bfgReportableEvent(params, url);
        if (queueEvent)
        {
            bfgEventReporter.sharedInstance().reportEvent(event);
        }
        else
        {
            bfgEventReporter.sharedInstance().sendEvent(event);
        }
    }

    @Override
    public void logCustomEvent(String eventName, Hashtable<String, Object> eventData)
    {
        logBfgCustomEvent(eventName, eventData);
    }

    @Override
    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> eventData)
    {
        sendEvent("bfgCustom", customEventParams(eventName, eventData));
    }

    /**
     * The length of the JSON that logBfgCustomEvent would post.
     */
    @Override
    public int getCustomEventSize(String eventName, Hashtable<String, Object> eventData)
    {
        // Wraps the data the same way, fresh defaults such as timestampClient included, so the
        // result can vary between calls. The endpoint is not part of the JSON, and length counts
        // UTF-16 chars, not bytes.
        return new bfgReportableEvent(wrap("bfgCustom", customEventParams(eventName, eventData)), "").toJsonString().length();
    }

    @Override
    public void logGenericError(String errorName, Hashtable<String, Object> errorData)
    {
        sendEvent("bfgError", customEventParams(errorName, errorData));
    }

    /**
     * stage: 1 checks before the purchase, 3 store result, 4 Amazon, 5 client verification,
     * 6 purchase event rejected by the server.
     */
    @Override
    public void logPurchaseError(int errorCode, int storeResponse, int stage, String productId, String requestedProductId)
    {
        // The ints are boxed into the table; a null productId or requestedProductId is left out of
        // the data.
        sendEvent("bfgPurchaseError", table("errorCode", errorCode, "storeResponse", storeResponse, "stage", stage,
                "productId", productId, "requestedProductId", requestedProductId));
    }

    @Override
    public String getMTSEnvironment()
    {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_MESSAGE_ENV, "production");
    }

    @Override
    public void logTracking(bfgInterstitialTrackingParams trackingParams)
    {
        sendEvent("bfgTracking", trackingParams);
    }

    @Override
    public void recordGDNNotShown()
    {
        synchronized (sSDKStats)
        {
            sGDNNotShown++;
        }
    }

    @Override
    public void recordGDNDynamicShown()
    {
        synchronized (sSDKStats)
        {
            sGDNDynamicShown++;
        }
    }

    @Override
    public void recordGDNStaticShown()
    {
        synchronized (sSDKStats)
        {
            sGDNStaticShown++;
        }
    }

    @Override
    public void recordGDNNoInternet()
    {
        synchronized (sSDKStats)
        {
            sGDNNoInternet++;
        }
    }

    @Override
    public void sendSessionStartEvent()
    {
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        // A null pushId or referrerUrl is left out of the data, and so is sessionStartType when it
        // is null.
        sendEvent("bfgSessionStart", table("sessionStartType", manager.sessionStartType, "pushId", manager.getPushId(),
                "referrerUrl", bfgSettings.getString("referrerUrl", null)));
    }

    @Override
    public void sendSessionEnd()
    {
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        // Duration and playtime default to 0 and are always included, since a boxed 0 is not null.
        sendEvent("bfgSessionEnd", table("sessionEndEvent", manager.sessionEndEvent,
                "sessionDuration", bfgSettings.getLong("session_duration", 0), "playtime", bfgSettings.getLong("game_playtime", 0)));
    }

    /**
     * The event is queued before the install is marked reported, so it survives a restart.
     */
    @Override
    public void logInstallEvent()
    {
        sendEvent("bfgInstall", table("referrerUrl", bfgSettings.getString("referrerUrl", null)));
        bfgAppUtils.installReported();
    }

    @Override
    public void sendSurveyData(boolean confused, boolean noReward, boolean techIssue, String comments)
    {
        // Booleans are sent as 1 or 0; null comments are left out.
        sendEvent("bfgSurvey", table("confused", confused ? 1 : 0, "noReward", noReward ? 1 : 0, "techIssue", techIssue ? 1 : 0,
                "comments", comments));
    }

    private void sendEvent(String eventType, Object data)
    {
        // eventType sets both the payload type and the URL: "bfgSurvey" posts to
        // urlForEndpoint("/telemetry", "/bfgSurvey/v1/").
        sendEventImmediately(wrap(eventType, data), urlForEndpoint("/telemetry", "/" + eventType + "/v1/"), true);
    }

    private static bfgMTSWrapperParams wrap(String eventType, Object data)
    {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        // Defaults are read when the event is wrapped, so the session and time fields describe the
        // call even if the event is sent later from the queue.
        params.populateWithDefaultValues();
        params.eventType = eventType;
        params.data = data;
        return params;
    }

    private static bfgCustomEventParams customEventParams(String eventName, Hashtable<String, Object> eventData)
    {
        bfgCustomEventParams params = new bfgCustomEventParams();
        params.eventName = eventName;
        params.eventData = eventData;
        return params;
    }

    /**
     * Pairs of key and value; null values are left out.
     */
    private static Hashtable<String, Object> table(Object... keysAndValues)
    {
        Hashtable<String, Object> table = new Hashtable<>();
        // The i + 1 < length test ignores a trailing key that has no value, so ("a", 1, "b") gives
        // {a=1}. Keys must be Strings, or the cast throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            // Hashtable throws NullPointerException on a null value, so such pairs are skipped.
            if (keysAndValues[i + 1] != null)
            {
                table.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return table;
    }
}
