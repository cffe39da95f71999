/*
 * Sends reportable events to their endpoints as Volley POST requests and keeps the event queue in
 * step with each outcome. reportEvent adds the event to the queue before sending it. A parsed
 * response removes the event and triggers sending the saved events. A network error leaves the
 * event queued, unless the status is HTTP 400. A connectivity-change notification also resends the
 * saved events whenever the network is reachable.
 */
package com.telvator.bfglib.bfgreporting;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.json.JSONObject;

public class bfgEventReporter
{
	private final static int UPDATE_CACHE_MESSAGE = 1;
	public static final String TAG = "bfgEventReporter";

	/**
	 * Uses the holder idiom: the instance is created when sharedInstance first touches this class,
	 * and JVM class initialization makes that creation happen once.
	 */
	private static class bfgEventReporter_SingletonWrapper
	{
		final static bfgEventReporter INSTANCE = new bfgEventReporter();
	}

	public static bfgEventReporter sharedInstance()
	{
		return bfgEventReporter_SingletonWrapper.INSTANCE;
	}

	private bfgEventReporter()
	{
		if (NSNotificationCenter.defaultCenter() != null)
		{
			// The handler is given as the string "notification_network_changed", which is the name
			// of the method below, so the two must stay equal.
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
		}
	}

	public void notification_network_changed(NSNotification notification)
	{
		// Any reachability state other than not reachable counts as online and flushes the saved
		// events.
		if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE)
		{
			bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
		}
	}

	public void sendEvent(final bfgReportableEvent event)
	{
		event.setInFlight(true);

		bfgLog.debug(TAG, "Sending event [" + event.getEndpoint() + "]");

		bfgPostRequest eventPostRequest = new bfgPostRequest
		(
			Request.Method.POST,
			event.getEndpoint(),
			event.toJsonString(),
			new Response.Listener<String>()
			{
				@Override public void onResponse(String response)
				{
					// If the body isn't JSON or has no string "result", result stays "" and falls
					// through to the last branch.
					String result = "";
					try
					{
						JSONObject jsonResponse = new JSONObject(response);
						result = (String)jsonResponse.get("result");
					}
					catch (Exception exception)
					{
						bfgLog.e(TAG, "Exception getting JSON from response: " + exception);
					}

					if (result.equalsIgnoreCase("ok"))
					{
						NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_succeeded", event);
						NSNotificationCenter.dispatchNotification(reportingNotification);
						bfgLog.debug(TAG, "Event reported successfully without failures");
					}
					else if (result.equalsIgnoreCase("failed"))
					{
						NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_failed", event);
						NSNotificationCenter.dispatchNotification(reportingNotification);
						bfgLog.debug(TAG, "Event reported successfully but response contains failure");
					}
					else
					{
						// An unrecognised result is logged as a generic error with the raw
						// response, yet it is still announced as a success.
						Hashtable<String, Object> error_metadata = new Hashtable<>();
						error_metadata.put("mtsServerInvalidResult_responseData", response);

						bfgReporting.sharedInstance().logGenericError("mtsRequest_invalidServerResponse", error_metadata);

						NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_succeeded", event);
						NSNotificationCenter.dispatchNotification(reportingNotification);

					}

					// Every parsed response, including "failed", removes the event from the queue
					// and then sends the remaining saved events.
					bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
					bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
				}
			},
			new Response.ErrorListener()
			{
				@Override public void onErrorResponse(VolleyError error)
				{
					// Only a 400 response drops the event for good. Other status codes and errors
					// with no network response keep it queued for a later sendSavedEvents.
					if ( (error.networkResponse != null) && (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) )
					{
						bfgLog.e(TAG, "onErrorResponse: bad request, remove event from queue");

						try
						{
							// Any exception while reading the purchase params is swallowed, so the
							// event is still removed from the queue below.
							Object params = event.getParams().data;
							if (params instanceof bfgPurchaseParams)
							{
								bfgPurchaseParams purchaseParams = (bfgPurchaseParams) params;
								bfgReporting.sharedInstance().logPurchaseError(9, -1, 6, purchaseParams.productId, "");
							}
						}
						catch (Exception ignored)
						{
						}

						// the server rejected the event data, so remove it from queued events
						bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
					}

					// Clears the in-flight mark on every error path, whether or not the event was
					// removed.
					event.setInFlight(false);

					bfgLog.d(TAG, "onErrorResponse: failed to send session data: " + error.toString());

					NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_failed", event);
					NSNotificationCenter.dispatchNotification(reportingNotification);
				}
			}
		);

		bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(eventPostRequest);
	}

	/**
	 * Queues the event before sending it, so the event stays saved if the send fails.
	 */
	public void reportEvent(bfgReportableEvent pEvent)
	{
		bfgMTSEventQueueManager.sharedInstance().addEventToQueue(pEvent);
		sendEvent(pEvent);
	}
}
