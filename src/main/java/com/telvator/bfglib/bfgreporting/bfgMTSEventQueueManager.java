/*
 * Keeps MTS events that have not been answered in one in-memory list and rewrites its JSON copy in
 * the settings after each change, so the events survive a restart. The list is loaded lazily by
 * queue() or on demand by restoreQueue. Adding and removing run under the instance lock, while
 * sendSavedEvents sends from a copy.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the MTS events that have not been answered yet, so that they can be sent again. The queue
 * is saved in the settings under "mtsEventQueue" and read back by restoreQueue.
 */
public class bfgMTSEventQueueManager
{
    private static final String TAG = "bfgMTSEventQueueManager";
    private static final String QUEUE_SETTING = "mtsEventQueue";

    /**
     * LONG_OR_DOUBLE makes untyped numbers, such as values inside a Hashtable<String, Object>,
     * come back as Long when integral (5 reads as 5L, not 5.0) and as Double otherwise.
     */
    private final Gson mGson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private ArrayList<bfgReportableEvent> mQueue;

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

    /**
     * Replaces the queue with the events saved in the settings.
     */
    public synchronized void restoreQueue()
    {
        // A fresh list is set before parsing, so a failed read leaves an empty or partly filled
        // queue instead of null, and queue() does not try again.
        mQueue = new ArrayList<>();
        try
        {
            bfgReportableEvent[] savedEvents = mGson.fromJson(bfgSettings.getString(QUEUE_SETTING, ""), bfgReportableEvent[].class);
            // Gson returns null for the empty default, which means nothing was ever saved.
            if (savedEvents != null)
            {
                for (bfgReportableEvent event : savedEvents)
                {
                    event.restoreDataClass(mGson);
                    mQueue.add(event);
                }
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Unable to restore the saved events: " + e);
        }
    }

    public synchronized void addEventToQueue(bfgReportableEvent event)
    {
        queue().add(event);
        saveQueue();
    }

    public synchronized void removeEventFromQueue(bfgReportableEvent event)
    {
        for (Iterator<bfgReportableEvent> iter = queue().iterator(); iter.hasNext();)
        {
            // Matches by id rather than by identity, so a copy restored from the settings is
            // found; only the first match is removed, and the settings are rewritten only when one
            // is.
            if (iter.next().getId().equals(event.getId()))
            {
                iter.remove();
                saveQueue();
                break;
            }
        }
    }

    /**
     * Sends every queued event that is not in flight.
     */
    public void sendSavedEvents()
    {
        ArrayList<bfgReportableEvent> events;
        synchronized (this)
        {
            // The copy lets the lock be released before any event is sent, and other threads may
            // change the list during the loop.
            events = new ArrayList<>(queue());
        }
        for (bfgReportableEvent event : events)
        {
            if (!event.isInFlight())
            {
                bfgEventReporter.sharedInstance().sendEvent(event);
            }
        }
    }

    private ArrayList<bfgReportableEvent> queue()
    {
        // Loads on first use when restoreQueue has not run yet; every caller already holds the
        // instance lock.
        if (mQueue == null)
        {
            restoreQueue();
        }
        return mQueue;
    }

    private void saveQueue()
    {
        bfgSettings.set(QUEUE_SETTING, mGson.toJson(mQueue));
        bfgSettings.write();
    }
}
