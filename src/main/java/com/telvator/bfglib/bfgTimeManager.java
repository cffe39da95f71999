package com.telvator.bfglib;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Support for determining first launch datetime and time offsets from reference (cloud) time
 */
public class bfgTimeManager {
    //  Constants
    final static private long MS_PER_DAY = 86400000L;
    final static private long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;
    final public static String BFGDateTimeFormatStringRFC3339 = "yyyy-MM-dd'T'HH:mm:ssZZZ";

    // Notification that will be sent whenever data is updated
    final public static String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";

    // Keys for the NSDictionary that's attached to NOTIFICATION_DID_UPDATE notifications
    final public static String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY"; // The raw delta, (clientTime - serverTime)
    /**
     * Equals the raw delta when its magnitude exceeds DELTA_SENSITIVITY_IN_MILLISECONDS, otherwise
     * 0.
     */
    final public static String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY"; // The modified delta.

    final private static String TAG = bfgTimeManager.class.getSimpleName();

    /**
     * sharedInstance waits on this gateway. initialize opens it only after assigning
     * sSharedInstance.
     */
    final private static Gateway sGateway = new Gateway(TAG);

    final private static String TIME_STAMP_SERVER_URL = "http://cdn.example/";
    // Setting that points the time request at another server; TIME_STAMP_SERVER_URL by default.
    final private static String TIME_SERVER_KEY = "time_serverdomain";
    /**
     * Matches the HTTP Date header format. Locale.US keeps English day and month names parseable
     * whatever the device locale is.
     */
    private static final String DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss z";

    // Persisted settings.
    final private static String DELTA_KEY = "time_manager_delta";


    // Singleton instance object
    private static bfgTimeManager sSharedInstance = null;

    // Raw delta between device time and server time
    private volatile long mDeltaInMilliSeconds;
    /**
     * Device time at the latest request start; each request measures its round trip from its own
     * copy, so overlapping requests do not mix their start times.
     */
    private Date mServerTimeRequestStartDate; // Stores the client time when the http request was started
    private volatile boolean mDidUpdateThisSession; // Tracks whether we updated the time delta this session (between paused).
    /**
     * Long.MIN_VALUE marks "not loaded yet" for getFirstLaunchDateTime.
     */
    private long mFirstLaunchDtmMs = Long.MIN_VALUE; // stored copy so we don't read every time.




    //== Public Methods ==================================================

    /**
     * Returns shared instance
     */
    public static bfgTimeManager sharedInstance ( )
    {
        sGateway.waitUntilOpen();
        return(sSharedInstance);
    }

    /**
     * Initializes singleton instance
     */
    public static void initialize ( )
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sSharedInstance = new bfgTimeManager();
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opening comes after the assignment, so callers released from waitUntilOpen never see a
        // null instance.
        sGateway.open();
    }

    static void mockInitialize(bfgTimeManager mock) { }

    /**
     * constructor
     */
    private bfgTimeManager ( )
    {
        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");

        // get persisted values
        mDeltaInMilliSeconds = bfgSettings.getLong(DELTA_KEY,0);

        // register for callbacks
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        if (center != null) {
            center.addObserver (this, "notification_app_paused", "bfg_app_pause", null);
            center.addObserver (this, "notification_app_resumed", "bfg_app_resume", null);
        }
        mDidUpdateThisSession = false;
    }

    // Starts fetching the server time
    public final void startService()
    {
        // Start up the time manager IF is doesn't already have an update.
        if (!mDidUpdateThisSession) // Might already be updated if there was multiple
            // calls to startService()
        {
            // Skips the fetch when a delta was already set since the last pause.
            fetchServerCurrentTime();
        }
    }


    // Helper Methods

    /**
     * The delta adjustment that will be applied to the client's device Date/Time
     * to attempt to align with the cloud's view of Date/Time.
     * Adjusted means the raw delta time value (deltaInMillisecond) after the sensitivity factor has been applied.
     */
    public final long getForgivingDeltaInMilliseconds()
    {
        long forgivingDeltaInMilliSeconds = 0;
        if (Math.abs(mDeltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS)
        {
            forgivingDeltaInMilliSeconds = mDeltaInMilliSeconds;
        }

        return forgivingDeltaInMilliSeconds;
    }

    /**
     * Did the time manager actually get a server reference time this session?
     */
    public final boolean getDidUpdateThisSession()
    {
        return mDidUpdateThisSession;
    }

    /**
     * Privately sets current Epoch time
     * @param currentEpochTimeInMilliSeconds current Epoch time
     */
    private void setCurrentEpochTime (long currentEpochTimeInMilliSeconds)
    {
        // Positive when the device clock is ahead. With device 10,000 and server 9,000 the delta
        // is 1,000, and adjusted times subtract 1,000 from device time.
        long deltaInMilliSeconds = getDeviceDtmMs() - currentEpochTimeInMilliSeconds;

        // Save delta to memory and persistent store.
        // This is what we use to sync our local device dtm to the server's dtm
        mDeltaInMilliSeconds = deltaInMilliSeconds;

        bfgLog.debug(TAG, String.format(Locale.US,"setCurrentEpochTime - Delta adjusted to %d ms",mDeltaInMilliSeconds));


        // Save out dates that can't go stale
        bfgSettings.set(DELTA_KEY,deltaInMilliSeconds);

        // Set a flag to indicate that we've received time from the server this session.
        mDidUpdateThisSession = true;

        // Fire off a notification
        Hashtable<String, Object> userInfo = new Hashtable<>();
        userInfo.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, deltaInMilliSeconds);
        // Computed after mDeltaInMilliSeconds is assigned, so it reflects the new delta.
        userInfo.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, this.getForgivingDeltaInMilliseconds());
        NSNotificationCenter nsNotificationCenter = NSNotificationCenter.defaultCenter();
        if (nsNotificationCenter != null) {
            NSNotification dtmNotification = NSNotification.notificationWithName(
                    bfgTimeManager.NOTIFICATION_DID_UPDATE, userInfo);
            nsNotificationCenter.postNotification(dtmNotification, 0);
        }
    }


    /**
     * Returns an adjusted Date based on the device's system now date and the
     * saved delta. Basically this is where we adjust the server's time to the client's device
     */
    public final Date adjustedDate()
    {
        // Subtracting the delta maps device time onto server time.
        return (new Date(getDeviceDtmMs() - getForgivingDeltaInMilliseconds()));
    }

    /**
     * @return an adjusted DateTime based on the device's system now date and the
     * saved delta. Basically this is where we adjust the server's time to the client's device
     * Adjusted means the raw delta time value (deltaInMillisecond) after the sensitivity factor has been applied.
     */
    public static final long adjustedNowMs()
    {
        // Static, but it goes through sharedInstance, so it waits until initialize has run.
        long adjustedDtmMs = getDeviceDtmMs() - bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds();
        bfgLog.debug(TAG, String.format(Locale.US,"AdjustedNowMs is %d; Equivalent date/time: %tc", adjustedDtmMs, new Date(adjustedDtmMs)));
        return adjustedDtmMs;
    }


    /**
     * Returns an adjusted Date.
     */
    public final Date adjustedDate(long date)
    {
        // The argument is a device-clock time in ms. The result is its server-aligned equivalent.
        return new Date(date - getForgivingDeltaInMilliseconds());
    }


    /**
     * Returns an adjusted DateTime, formatted with the given dateTimeFormat.
     */
    public final String adjustedDateTimeWithFormat(Long msDateTime, String dateTimeFormat)
    {
        SimpleDateFormat dtf = new SimpleDateFormat(dateTimeFormat, Locale.US);
        dtf.applyLocalizedPattern(dateTimeFormat);

        return dtf.format(adjustedDate(msDateTime));
    }

    /**
     * Lazy applies a time/date value stored in the properties settings that can't go stale (like first time run).
     * @return mFirstLaunchDtmMs
     */
    public synchronized long getFirstLaunchDateTime() {
        // Synchronized with a sentinel: only the first call reads or creates the stored value, and
        // later calls return the cached copy.
        if (mFirstLaunchDtmMs == Long.MIN_VALUE) {
            Hashtable<String, Long> history = (Hashtable<String, Long>) bfgSettings.get(bfgTimeManager.HISTORY_KEY);
            bfgLog.debug(TAG, String.format(Locale.US,"Using FirstLaunchDateTime from stored settings: %b", (history != null)));
            if (history == null) {
                history = new Hashtable<>();
                // The first launch is stored as server-aligned time, not raw device time.
                mFirstLaunchDtmMs = adjustedNowMs();
                // This check only logs. The value is kept and persisted even if it is more than a
                // day behind the device clock.
                if (mFirstLaunchDtmMs < (getDeviceDtmMs() - MS_PER_DAY))
                    bfgLog.debug(TAG, String.format(Locale.US,"Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
                history.put(HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
                bfgSettings.set(HISTORY_KEY, history);
            } else {
                mFirstLaunchDtmMs = history.get(HISTORY_EPOCH_KEY);
            }
            bfgLog.debug(TAG, String.format(Locale.US,"mFirstLaunchDtmMs set to %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
        }

        return mFirstLaunchDtmMs;
    }

    public int getDaysSinceFirstLaunch(long adjustedNowDTMMs) {
        long firstLaunchMs = getFirstLaunchDateTime();
        // Integer division truncates toward zero. 36 hours, or 129,600,000 ms, gives 1 day, and a
        // 12-hour negative span gives 0.
        long daysSinceFirstRun = ((adjustedNowDTMMs - firstLaunchMs) / MS_PER_DAY);
        return (int)daysSinceFirstRun;
    }

    /**
     * These keys are persisted. Renaming them loses every stored first-launch time.
     */
    public final static String HISTORY_KEY = "hist"; // settings key
    public final static String HISTORY_EPOCH_KEY = "st";  // first day launch.

    //== Private Methods ================================================

    /**
     * Returns the device's current date/time
     */
    private static Date getDeviceDate() {
        return new Date();
    }

    // Mockable for UTs
    private static long getDeviceDtmMs() {
        return getDeviceDate().getTime();
    }

    private void fetchServerCurrentTime() {

            /*
             *  How much did time change?
             *  1. Factor out the latency between client and time server using round trip time.
             *  2. The server time from the Date header, corrected by half the round trip time,
             *     is used to compute a new delta.
             */

        // Record our current local dtm to use in latency correction, later
        mServerTimeRequestStartDate = (getDeviceDate());
        final Date requestStartDate = mServerTimeRequestStartDate;

        // Make a time request only if we have internet.
        if (bfgManager.sharedInstance().checkForInternetConnection(false)) {
            //The reponse listener is for the raw data, though the headers are also part of the response
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The body is ignored. All the work happens in parseNetworkResponse.
                    return;
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
                    return;
                }
            };

            int requestMethod;
            // HEAD on API 21 and later, GET otherwise. Only the Date header is used either way.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                requestMethod = MockableStringRequest.Method.HEAD;
            } else {
                requestMethod = MockableStringRequest.Method.GET;
            }

            //Build a MockableStringRequest that has a custom parseNetworkResponse method
            //That intercepts the response and parses the Date header
            MockableStringRequest sr = new MockableStringRequest(requestMethod, bfgSettings.getString(TIME_SERVER_KEY, TIME_STAMP_SERVER_URL), responseListener, errorListener) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String serverDate = response.headers.get("Date");
                    bfgLog.debug(TAG, String.format(Locale.US,"Received time response from CDN with Date=%s", serverDate));
                    if (serverDate == null) {
                        bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
                    } else {
                        SimpleDateFormat dateFormat;
                        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

                        Date parsedDate = null;
                        try {
                            // On a ParseException parsedDate stays null, which is reported just
                            // below.
                            parsedDate = dateFormat.parse(serverDate);
                        } catch (ParseException e) {
                            //Intentionally blank: don't throw a stack trace here, instead catch below and provide a better error
                        }

                        if (parsedDate == null) {
                            bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
                        } else {
                            // Server date is 0 sec based (i.e. total ms from Jan 1, 1970.) Let's just be
                            // sure we're ok...
                            long serverDtmMs = parsedDate.getTime();
                            // A zero epoch value is rejected, and no delta is recorded.
                            if (serverDtmMs == 0) {
                                bfgLog.e(TAG, "Time server returned invalid time.");
                            } else {
                                // Adjust the epoch time using the measured roundtrip latency
                                long clientEndTimeMs = getDeviceDtmMs();
                                long clientStartTimeMs = requestStartDate.getTime();
                                // Start 1,000 and end 1,400 give a 400 ms round trip. Half of it,
                                // 200, is added to a server time of 5,000, giving 5,200. This
                                // assumes equal latency in both directions.
                                long roundTripTimeMs = clientEndTimeMs - clientStartTimeMs;

                                // Divide roundtrip latency to make a correction
                                long clientServerOffsetMs = roundTripTimeMs / 2L;
                                long serverDtmWithLatencyMs = serverDtmMs + clientServerOffsetMs;

                                // Runs on Volley's network thread, not the caller's thread.
                                setCurrentEpochTime(serverDtmWithLatencyMs);
                            }
                        }
                    }
                    // Returns the normal parse whether or not the Date header was used, so a
                    // response listener still runs.
                    return super.parseNetworkResponse(response);
                }
            };
            bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(sr);
        } else {
            // If the network is not reachable, leave the class zeroed and listen for when the network becomes reachable.
            bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
            // Removed again on pause and in notification_network_status_updated.
            NSNotificationCenter.defaultCenter().addObserver (this,"notification_network_status_updated", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    //== Callbacks =======================================

    /**
     * Notification callback. Received when app is paused
     */
    public void notification_app_paused(NSNotification notification)
    {

        // Remove the observer, so the next time the app is opened, the time manager will get fresh values.
        try {
            // All exceptions are swallowed. The session flag below is reset even when removal
            // fails.
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        } catch (Exception e) {
            // For some reason, some Android devices will throw an exception without this handler
            // java.lang.IllegalArgumentException: Service not registered: com.telvator.bfglib.bfgnetworking.bfgNetwork$1.
            // Here's hoping it doesn't hide another error!
        }

        // remember that we haven't updated this time-session
        mDidUpdateThisSession=false;
    }

    /**
     * Notification callback. Received when app is resumed
     */
    public void notification_app_resumed(NSNotification notification)
    {
        // Fetches unconditionally, unlike startService, which checks mDidUpdateThisSession.
        fetchServerCurrentTime();
    }

    /**
     * Notification callback. Received when the network status has been updated.
     */
    public void notification_network_status_updated(NSNotification notification)
    {
        // Remove ourself as an observer and grab time
        // Cleanup: Remove the BFG_CONNECTIVITY_CHANGED_NOTIFICATION observer
        NSNotificationCenter.defaultCenter().removeObserver (this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        // The observer is removed before fetching. If the network is still unreachable, the fetch
        // registers it again.
        fetchServerCurrentTime();
    }
}
