package com.telvator.bfglib.bfgreporting;

/**
 * Keeps the MTS events that have not been answered yet, so that they can be sent again.
 */
public class bfgMTSEventQueueManager
{
    private static class bfgMTSEventQueueManager_SingletonWrapper
    {
        static final bfgMTSEventQueueManager INSTANCE = new bfgMTSEventQueueManager();
    }

    public static bfgMTSEventQueueManager sharedInstance()
    {
        return bfgMTSEventQueueManager_SingletonWrapper.INSTANCE;
    }

    private bfgMTSEventQueueManager()
    {
    }

    public void addEventToQueue(bfgReportableEvent event)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removeEventFromQueue(bfgReportableEvent event)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Sends every queued event that is not in flight.
     */
    public void sendSavedEvents()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
