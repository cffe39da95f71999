/*
 * Lazy-holder singleton whose flag is set by initialize; event logging is gated only by the
 * hasoffers setting and its time window, checked through bfgKontagent, not by that flag, and
 * events that pass go to AttributionService as a name plus ordered attributes.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.AttributionService;

/**
 * Sends attribution events to Tune (HasOffers) while the "hasoffers" setting's time window is
 * open. The attribution service itself is the stand-in standin.AttributionService.
 */
public class bfgHasOffers
{
    private static final String TAG = "bfgHasOffers";

    /**
     * volatile so a true written by initialize on one thread is seen by tuneIsAvailable on
     * another.
     */
    private volatile boolean mTuneAvailable;

    private static class bfgHasOffers_SingletonWrapper
    {
        static final bfgHasOffers INSTANCE = new bfgHasOffers();
    }

    public static bfgHasOffers sharedInstance()
    {
        return bfgHasOffers_SingletonWrapper.INSTANCE;
    }

    private bfgHasOffers()
    {
    }

    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sharedInstance().mTuneAvailable = true;
    }

    public boolean tuneIsAvailable()
    {
        return mTuneAvailable;
    }

    public void logMobileAppTrackingCustomEvent(String eventName)
    {
        logMobileAppTrackingCustomEvent(new String[] { eventName });
    }

    /**
     * eventTuples holds the event name followed by key, value pairs.
     */
    public void logMobileAppTrackingCustomEvent(String[] eventTuples)
    {
        Hashtable<String, Object> settings = bfgKontagent.vendorSettings(bfgSettings.BFG_SETTING_HASOFFERS);
        if ((settings == null) || !bfgKontagent.isInsideWindow(settings))
        {
            bfgLog.debug(TAG, "HasOffers is not enabled, dropping event " + eventTuples[0]);
            return;
        }
        Map<String, String> attributes = new LinkedHashMap<>();
        // Walks pairs from index 1; a trailing key without a value is dropped, e.g.
        // {"buy","sku","gem","x"} sends buy with sku=gem only, and a repeated key overwrites its
        // value but keeps its first position.
        for (int i = 1; i + 1 < eventTuples.length; i += 2)
        {
            attributes.put(eventTuples[i], eventTuples[i + 1]);
        }
        AttributionService.measureEvent(eventTuples[0], attributes);
    }
}
