package com.telvator.bfglib.bfgreporting;

/**
 * Sends attribution events to Tune (HasOffers) while the "hasoffers" setting's time window is
 * open.
 */
public class bfgHasOffers
{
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
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean tuneIsAvailable()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void logMobileAppTrackingCustomEvent(String eventName)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * eventTuples holds the event name followed by key, value pairs.
     */
    public void logMobileAppTrackingCustomEvent(String[] eventTuples)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
