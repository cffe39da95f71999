package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

/**
 * Sends game custom events to Kontagent, while the "kontagent" setting holds a key and its time
 * window is open. Delivery goes through bfgKTCustomEventManager.
 */
public class bfgKontagent
{
    private static class bfgKontagent_SingletonWrapper
    {
        static final bfgKontagent INSTANCE = new bfgKontagent();
    }

    public static bfgKontagent sharedInstance()
    {
        return bfgKontagent_SingletonWrapper.INSTANCE;
    }

    private bfgKontagent()
    {
    }

    public static void initialize()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isEnabled()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Queues the event for delivery; returns false when it cannot be queued.
     */
    public static boolean logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
