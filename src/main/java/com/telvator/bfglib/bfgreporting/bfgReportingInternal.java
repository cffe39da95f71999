package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;

import java.util.Hashtable;

/**
 * The bfgReporting singleton, plus the session and statistics calls that only the SDK makes.
 */
public class bfgReportingInternal extends bfgReporting
{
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

    public static void beginLogSession()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateGDNStats()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void sendSDKStats()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * ratingType is one of bfgRating's "yes", "no", "later" or "button".
     */
    public static void updateRatingType(String ratingType)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void sendEventImmediately(bfgMTSWrapperParams params, String url, boolean queueEvent)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void logCustomEvent(String eventName, Hashtable<String, Object> eventData)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> eventData)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public int getCustomEventSize(String eventName, Hashtable<String, Object> eventData)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void logGenericError(String errorName, Hashtable<String, Object> errorData)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void logPurchaseError(int errorCode, int storeResponse, int stage, String productId, String requestedProductId)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public String getMTSEnvironment()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void logTracking(bfgInterstitialTrackingParams trackingParams)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void recordGDNNotShown()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void recordGDNDynamicShown()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void recordGDNStaticShown()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void recordGDNNoInternet()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void sendSessionStartEvent()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void sendSessionEnd()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void logInstallEvent()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void sendSurveyData(boolean confused, boolean noReward, boolean techIssue, String comments)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
