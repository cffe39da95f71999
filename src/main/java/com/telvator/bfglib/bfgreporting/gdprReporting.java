/*
 * Keeps a persistent queue of consent events, each a policy id and an action, and posts each one
 * as JSON to a consent-reporting endpoint over Volley. initialize creates the singleton, restores
 * the saved queue, starts a background send pass and then opens the gateway that getInstance waits
 * on. reportEvent appends an event, saves the queue and runs a send pass over every queued event
 * not already in flight. Sends made while offline are skipped and retried when a connectivity
 * notification reports a connection. An event leaves the queue on any successful response or on a
 * 400 error. Any other error clears its in-flight flag so a later pass resends it.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class gdprReporting {
    private static final String TAG = gdprReporting.class.getSimpleName();

    /**
     * Guards mEventQueue and the saved copy of it, so adding, removing and saving happen one at a
     * time.
     */
    private final Object mEventQueueLock = new Object();
    /**
     * Stays null until restoreQueue runs, so every queue method depends on initialize having been
     * called first.
     */
    private ArrayList<gdprReportingData> mEventQueue;

    private static gdprReporting sInstance;
    private static final Gateway sGateway = new Gateway(TAG);

    private gdprReporting() {
        // The string names the public onConnectivityChanged method below as the observer for
        // connectivity changes.
        NSNotificationCenter.defaultCenter().addObserver(this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
    }

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sInstance = new gdprReporting();
        // The queue is restored before the gateway opens, so reportEvent always finds it; pending
        // events are sent on a background thread.
        sInstance.restoreQueue();
        // Events left over from an earlier run are sent without blocking the caller of initialize.
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                sInstance.sendPendingEvents();
            }
        });
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opening last means getInstance callers wait until the instance exists and its queue is
        // restored.
        sGateway.open();
    }

    public static gdprReporting getInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    public void reportEvent(@NonNull String policyId, @NonNull @gdprReportingData.Actions String action)
    {
        // The constructor fills in the device, account, session and time fields, and a random
        // event id used later for removal.
        gdprReportingData eventData = new gdprReportingData(policyId, action);

        queueAndSendEvent(eventData);
    }


    // Event reporting methods

    private void sendPendingEvents()
    {
        bfgLog.debug(TAG, "Sending pending events");
        synchronized (mEventQueueLock)
        {
            // A snapshot is walked, so removals from the queue during the loop cannot disturb the
            // iteration.
            for (gdprReportingData eventData : new ArrayList<>(mEventQueue))
            {
                // Skipping in-flight events keeps an event from being posted twice while its first
                // request is pending.
                if (!eventData.isInFlight())
                    sendEventData(eventData);
            }
        }
    }

    private void queueAndSendEvent(@NonNull gdprReportingData eventData)
    {
        synchronized (mEventQueueLock)
        {
            mEventQueue.add(eventData);
            // The event is saved before any send is tried, so it survives a restart even if the
            // request never completes.
            saveQueue();
        }

        // Send event
        sendPendingEvents();
    }

    private void removeQueuedEvent(@NonNull gdprReportingData eventData)
    {
        // Events are matched by clientEventId, ignoring case. Only the first match is removed, and
        // a queued event with an empty id is never matched.
        String eventToRemoveId = eventData.clientEventId;
        synchronized (mEventQueueLock)
        {
            for (Iterator<gdprReportingData> iter = mEventQueue.iterator(); iter.hasNext();)
            {
                gdprReportingData eventDataInQueue = iter.next();
                if (!TextUtils.isEmpty(eventDataInQueue.clientEventId)
                        && eventDataInQueue.clientEventId.equalsIgnoreCase(eventToRemoveId))
                {
                    iter.remove();
                    saveQueue();
                    break;
                }
            }
        }
    }

    private void saveQueue()
    {
        Gson gson = new GsonBuilder().create();
        // The in-flight flag is transient, so it is not saved, and restored events start out not
        // in flight.
        String eventData = gson.toJson(mEventQueue);
        bfgSettings.set("gdprEventQueue", eventData);
        bfgSettings.write();
    }

    private void restoreQueue()
    {
        // An empty default makes Gson return null, which the null check below turns into an empty
        // queue.
        String queueData = bfgSettings.getString("gdprEventQueue", "");
        Gson gson = new GsonBuilder().create();
        Type collectionType = new TypeToken<ArrayList<gdprReportingData>>(){}.getType();
        synchronized (mEventQueueLock)
        {
            mEventQueue = gson.fromJson(queueData, collectionType);
            if (mEventQueue == null)
            {
                bfgLog.debug(TAG, "No stored GDPR events");
                mEventQueue = new ArrayList<>();
            }
        }
    }

    private void sendEventData(@NonNull final gdprReportingData event)
    {
        // This only logs; the send still goes ahead.
        if (event.isInFlight())
            bfgLog.w(TAG, String.format(Locale.US, "BUG: Attempting to send event that is already in flight %s", eventToString(event)));

        // Send the event
        if (!bfgManager.sharedInstance().checkForInternetConnection(false))
        {
            // The event stays queued and not in flight, so the next send pass, from a connectivity
            // change or a new report, picks it up.
            bfgLog.debug(TAG, String.format(Locale.US, "Deferring event %s until network connectivity achieved", eventToString(event)));
            return;
        }
        else
        {
            bfgLog.debug(TAG, String.format(Locale.US, "Sending event %s", eventToString(event)));
            String connStr = bfgUtils.standardizeGetURL("gdpr_serverdomain", "https://policy.example", "VAR_SERVER/consent-reporting/mobile/v1/VAR_BUNDLE_ID");

            // Base request built, but we need to set the response listeners and tags
            bfgPostRequest eventPostRequest = new bfgPostRequest(Request.Method.POST, connStr, event.toJsonString(), new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    String result;
                    try
                    {
                        if (TextUtils.isEmpty(response))
                        {
                            // An empty body is treated as an "ok" result.
                            response = "{\"result\":\"ok\"}"; // Bad response from the server. Assume it is intended to be an OK.
                        }

                        JSONObject json = new JSONObject(response);
                        // If "result" is missing, get throws and the catch sets result to
                        // "Exception: …". That value matches neither "ok" nor "failed" and is
                        // logged as unexpected.
                        result = (String)json.get("result");
                    }
                    catch (Exception e)
                    {
                        bfgLog.e(TAG, "Exception getting JSON from response: " + e);
                        result = "Exception: " + e.getMessage();
                    }

                    // Removing the event on every response, including "failed" and unexpected
                    // results, means no response causes a resend.
                    removeQueuedEvent(event); // Remove this from the queue - regardless of how the reporting was acknowledged

                    if (result.equalsIgnoreCase("ok"))
                    {
                        bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully", eventToString(event)));
                    }
                    else if (result.equalsIgnoreCase("failed"))
                    {
                        bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully, but response indicates failure", eventToString(event)));
                    }
                    else
                    {
                        bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully, but with unexpected result '%s'", eventToString(event), result));
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Unexpected errors we log the errors and retry the requests
                    // Bad requests (400) are not expected and should not be reattempted (invalid payload / action)
                    if (error != null
                            && error.networkResponse != null
                            && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        bfgLog.e(TAG, String.format(Locale.US, "onErrorResponse: Client error %d (e.g. Bad request, invalid payload) for event %s with JSON '%s'. Discarding event.", error.networkResponse.statusCode, eventToString(event), event.toJsonString()));

                        // Remove the event from the queue
                        removeQueuedEvent(event);
                    }
                    else
                    {
                        bfgLog.e(TAG, String.format(Locale.US, "onErrorResponse: Unexpected error: '%s' for event %s. Will be retried in the future.", (error.networkResponse != null) ? error.networkResponse.statusCode : error.toString(), eventToString(event)));

                        // Clearing the flag lets the next send pass post the event again. Nothing
                        // here schedules that pass.
                        event.setInFlight(false);
                    }
                }
            });
            // Volley's own retries on server errors are turned off; resending goes through the
            // queue instead.
            eventPostRequest.setShouldRetryServerErrors(false);
            // Set before queuing, so the send loop skips this event until a callback clears or
            // removes it.
            event.setInFlight(true);
            bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(eventPostRequest);
        }
    }


    // Helper methods

    private String eventToString(gdprReportingData eventData)
    {
        // A null event is logged as "{null event}".
        return (eventData != null) ? String.format(Locale.US, "{action: %s, policyID: %s, eventID: %s}", eventData.action, eventData.policyId, eventData.clientEventId) : "{null event}";
    }


    // Connectivity monitor methods

    public void onConnectivityChanged(NSNotification notif)
    {
        // Pending events are sent only when a connection is reported.
        if (bfgManager.sharedInstance().checkForInternetConnection(false))
           sendPendingEvents();
    }
}
