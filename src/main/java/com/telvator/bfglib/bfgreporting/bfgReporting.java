/*
 * Declares the reporting calls as abstract methods, all of them implemented by
 * bfgReportingInternal, and adds two static helpers: initialize for startup and urlForEndpoint for
 * building event URLs.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * The reporting API: sends SDK and game events to MTS. The singleton comes from
 * bfgReportingInternal.
 */
public abstract class bfgReporting
{
    @NonNull
    public static bfgReporting sharedInstance()
    {
        return bfgReportingInternal.sharedInstance();
    }

    /**
     * Starts watching connectivity for the event reporter and sends the events saved in an earlier
     * run.
     */
    public static void initialize()
    {
        bfgLog.debug("bfgReporting", "STARTUP: initialize called");
        // Called for its side effect of creating the reporter before any event is handed to it.
        bfgEventReporter.sharedInstance();
        // Reloads from the settings even when the queue was already loaded, replacing the
        // in-memory list with the saved one before anything is sent.
        bfgMTSEventQueueManager.sharedInstance().restoreQueue();
        bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
        bfgLog.debug("bfgReporting", "STARTUP: initialize completed");
    }

    /**
     * Builds the MTS URL for an endpoint, e.g. ("/telemetry", "/bfgCustom/v1/").
     */
    public static String urlForEndpoint(String prefix, String endpoint)
    {
        // The path is plain concatenation: ("/telemetry", "/bfgCustom/v1/") gives
        // "VAR_SERVER/telemetry/bfgCustom/v1/". It is passed along with the mts_serverdomain
        // setting key and a default domain.
        return bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.games-vendor.example", "VAR_SERVER" + prefix + endpoint);
    }

    /**
     * In the implementation, queueEvent picks between the reporter's reportEvent (true) and
     * sendEvent (false).
     */
    public abstract void sendEventImmediately(bfgMTSWrapperParams params, String url, boolean queueEvent);

    public abstract void logCustomEvent(String eventName, Hashtable<String, Object> eventData);

    public abstract void logBfgCustomEvent(String eventName, Hashtable<String, Object> eventData);

    public abstract int getCustomEventSize(String eventName, Hashtable<String, Object> eventData);

    public abstract void logGenericError(String errorName, Hashtable<String, Object> errorData);

    public abstract void logPurchaseError(int errorCode, int storeResponse, int stage, String productId, String requestedProductId);

    public abstract String getMTSEnvironment();

    public abstract void logTracking(bfgInterstitialTrackingParams trackingParams);

    public abstract void recordGDNNotShown();

    public abstract void recordGDNDynamicShown();

    public abstract void recordGDNStaticShown();

    public abstract void recordGDNNoInternet();

    public abstract void sendSessionStartEvent();

    public abstract void sendSessionEnd();

    public abstract void logInstallEvent();

    public abstract void sendSurveyData(boolean confused, boolean noReward, boolean techIssue, String comments);
}
