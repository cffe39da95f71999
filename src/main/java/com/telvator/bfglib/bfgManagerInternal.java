/*
 * Tracks the host app's activity lifecycle to decide when the whole application comes to the
 * foreground or goes to the background, and turns those transitions into SDK sessions, reporting
 * and dashboard display. The activity callbacks (_activityCreated, _start, _resume, _pause, _stop,
 * _activityFinished) feed updateActivityStatus, which keeps the mActivityStates map and the
 * mActivityStack order. When no tracked activity is left running, attemptToResignApplication posts
 * bfg_app_pause, and the next resume from that state posts bfg_app_resume; observers registered
 * during initialization route these to notification_application_resigned and
 * notification_application_resumed, which end and start sessions. setup runs the
 * dependency-ordered singleton initialization built by getAllClassDependencies and then waits for
 * bfgRave, while purchase state, a non-SDK-activity flag and one-time event keys gate which
 * lifecycle transitions count.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.midalor.sdk.MidaLor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.BackgroundInitialization.BackgroundInitialization;
import com.telvator.bfglib.BackgroundInitialization.ClassDependency;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgCcs.manager.bfgCcsManager;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenter;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgpurchase.bfgVerificationAmazon;
import com.telvator.bfglib.bfgpurchase.bfgVerificationGoogle;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgreporting.bfgUAReporting;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.PerfMon;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUrlUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields here are shared by every instance, while the activity maps, receivers, counters
 * and flags belong to one manager; several callbacks reach the manager through sharedInstance()
 * rather than this.
 */
public class bfgManagerInternal extends bfgManager {
    private static final String TAG = "bfgManager";
    /**
     * Raised by callers through setIsShowingNonBfgActivity before opening an activity outside the
     * SDK. While true, attemptToResignApplication only clears mActivityStateResumed, and
     * attemptToResumeApplication swallows the matching resume and then clears this flag.
     */
    private static boolean sIsShowingNonBfgActivity = false;
    /**
     * Invisible WebView created by preLoadGDN to load the dashboard page ahead of time;
     * notification_application_resigned stops, empties and destroys it and sets it back to null.
     */
    private static WebView sGdnLoader = null;
    /**
     * Written by sessionStart from the opened_from_push extra of the resumed activity's intent,
     * and reset to false whenever the intent or its extras are missing or already ignored.
     */
    private static boolean sFromBFPush;
    /**
     * Intent whose push or deep link extras have already classified a session;
     * shouldIgnorePushDataOnResume compares by reference, so only this exact Intent object is
     * skipped.
     */
    private static Intent sIgnorePushDeepLinkForIntent;
    /**
     * Created in setup with new Handler(), so it is bound to the looper of the thread that ran
     * setup, and _post and _postDelayed run their tasks there; it is null before setup.
     */
    private Handler mEventHandler;
    /**
     * sessionStart resets this to FAS for every new session and navigateToURL sets FAS on failure;
     * the more-games paths set it to gamefinder.
     */
    public String sessionEndEvent;
    /**
     * Launch type chosen by sessionStart: deep_link, push_notification, local_notification, launch
     * or resume; a warm resume also rewrites a non-empty value to resume.
     */
    public String sessionStartType;
    /**
     * Random UUID string replaced by startNewPlaySession; it stays null until the first play
     * session starts, and a null value forces a new play session on the next resume.
     */
    public String playSessionId;
    /**
     * True while the app counts as in the foreground. _resume only attempts an application resume
     * when this is false, and _stop only attempts to resign when it is true, so each transition is
     * reported once.
     */
    boolean mActivityStateResumed;
    /**
     * Number of sessionStart runs since setup; a value of zero makes the first session a launch
     * rather than a resume.
     */
    private int mSessionCount;
    private boolean mWindowed;
    protected boolean mDisplayBranding;
    private CharSequence mDisplayLanguage;
    /**
     * Holds one of the BFG_IAP_STATE values. The purchase notifications move it from NONE to
     * IN_PROGRESS and then COMPLETED, and the resume and resign paths reset COMPLETED back to
     * NONE.
     */
    private int mPurchaseState;
    /**
     * Tracking id read from the id field of the push payload's tracking JSON, kept as a string; it
     * keeps its previous value when that JSON is missing or invalid.
     */
    private String mPushId;
    boolean mInitialized;
    /**
     * Limits the session start event to one per session: set after sending in
     * notification_session_after_startup and cleared by sessionEnd.
     */
    private boolean mSessionStartEventAlreadySent;
    private bfgDownloadDb mDownloadDb;
    /**
     * Reference count of resumed activities using mDownloadDb; the database is opened when the
     * count leaves 0 and closed when it drops from 1.
     */
    private int mDownloadDbOpenCount = 0;
    /**
     * Download receivers keyed by the activity's toString() value; a second registration for a key
     * that is already present is refused and only logged.
     */
    private HashMap<String, DownloadReceiver> mDownloadReceiverByActivity = new HashMap<>();
    /**
     * User-present receivers keyed the same way as the download receivers, so each key holds at
     * most one registered receiver.
     */
    private HashMap<String, bfgUserPresentReceiver> mBfgUserPresentByActivity = new HashMap<>();
    /**
     * Copied from bfgGdprManager during initialization and updated by sPolicyListener; while true,
     * showGdnDashboard only sends the continue message and sendContinueMessage does not preload
     * the dashboard page.
     */
    private boolean mRequiresGdprConsent = false;
    /**
     * Set by sendContinueMessage when the parent activity is not the dashboard controller;
     * notification_session_after_startup preloads when it is still true, and preLoadGDN clears it
     * first thing.
     */
    private boolean mShouldPreloadWebGDN;
    /**
     * Event keys already seen by isColdStart; a key yields true only on its first check for this
     * manager instance.
     */
    private ArrayList<String> mOneTimeEventsUsed = new ArrayList<>();
    /**
     * Together with the session and bfgRave flags below, this is a startup prerequisite;
     * possiblyRaiseStartupCompleteNotification posts bfg_session_after_startup only once all three
     * are true.
     */
    private boolean mUdidHasBeenRetrieved = false;
    private boolean mRaveHasStarted = false;
    private boolean mSessionHasStarted = false;
    /**
     * Becomes true when the first startup notification goes out; from then on each prerequisite
     * callback reposts the notification without checking the flags.
     */
    private boolean mStartupNotificationHasBeenRaised = false;

    /**
     * Set during push manager initialization when the parent activity's launch extras should be
     * reported; notification_application_resumed reports them on the first resume and clears it.
     */
    private boolean mPushReportingIsQueued;

    public static final String BFGMANAGER_MOREGAMES_MESSAGE = "download_bfg_app_strategy_guide_message";
    public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE = "download";
    public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE = "cancel";
    public static final String DEBUG = "debug";
    /**
     * Default minimum gap between dashboard showings, 3600 seconds, used by getDashTimeout when
     * the dashboard_timeout setting is absent.
     */
    private static final int BFGPROMODASHBOARD_TIMEOUT_SECS = 60 * 60;                // One hour
    /**
     * Short codes returned by currentUITypeAsString and passed to the URL keyword replacement in
     * navigateToURL; the ads code is only returned for a UI type outside the three int constants
     * below.
     */
    public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
    public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
    public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
    public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";
    public static final int BFGDASH_UI_TYPE_NONE = 0;
    public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
    public static final int BFGDASH_UI_TYPE_DASHWIN = 2;

    /**
     * Values of mPurchaseState, driven by the purchase notifications and consumed by the resume
     * and resign attempts.
     */
    public static final int BFG_IAP_STATE_NONE = 0;
    public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
    public static final int BFG_IAP_STATE_COMPLETED = 2;



    /**
     * Class names of activities started but not yet created, used as a set whose values are always
     * null. While it is non-empty, allActivitiesStopped stays false, so the gap between one
     * activity stopping and the next being created does not look like the app leaving the
     * foreground.
     */
    private static HashMap<String, Object> sActivitiesWaitingToLaunch = new HashMap<>();

    private static final boolean SHOW_ACTIVITY_TRACKING = false;
    /**
     * Labels passed to PerfMon.start and PerfMon.stop around activity start, activity resume and
     * the wait for bfgRave readiness.
     */
    private static final String PERFMON_START = "onStart";
    private static final String PERFMON_RESUME = "onResume";
    private static final String PERFMON_RAVE = "RaveIsReady";

    // Keys of events that happen only once per manager instance, see isColdStart.
    private static final String ONETIME_GET_PLAYSTORE_KEY = "onetimeGetPlaystoreKey";
    private static final String ONETIME_APPLICATION_RESUMED = "onetimeApplicationResumed";
    private static final String ONETIME_GDN_SHOWN = "onetimeGdnWasShown";
    private static final String ONETIME_SHOW_WELCOME_TOAST = "onetimeShowWelcomeToast";


    /**
     * Clears the pending-launch entry for this activity's class, since the launch has now produced
     * an activity, then records CREATE, which also moves the activity to the top of the stack.
     */
    void _activityCreated(@NonNull final Activity activity){
        if (bfgAssert.isNotNull(activity, "Unable to update activity created status. Activity instance cannot be null")) {
            removePendingActivityLaunch(activity);
            updateActivityStatus(activity, BFG_ACTIVITY_STATE_CREATE);
        }
    }

    /**
     * Counts the start for MidaLor before recording START, so the first started activity is the
     * one handed to MidaLor when it is already initialized.
     */
    public void _start(@NonNull final Activity activity){
        if (bfgAssert.isNotNull(activity, "Activity parameter cannot be null in _start")) {
            midaLorOnStart(activity);
            updateActivityStatus(activity, BFG_ACTIVITY_STATE_START);
        }
    }

    /**
     * Opens the URI with ACTION_VIEW from the parent activity; ActivityNotFoundException is not
     * caught here, which lets navigateToURL try its store fallback.
     */
    public void _startActivityWithDataUri(@NonNull Uri uri) throws ActivityNotFoundException {
        if (bfgAssert.isNotNull(uri, "Uri parameter cannot be null in _startActivityWithDataUri")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            getSafeParentViewController().startActivity(i);
        }
    }

    /**
     * Records the class name as a pending launch until _activityCreated removes it, keeping
     * allActivitiesStopped false while the new activity is on its way; the PerfMon timing covers
     * only that bookkeeping.
     */
    void _activityStarted(@NonNull String activityClassName){
        // return in this case instead of throwing an NSAssert
        if (!bfgAssert.isNotNull(activityClassName, "Unable to add pending activity launch. activityClassName cannot be null.")) {
            return;
        }

        PerfMon.start(PERFMON_START);
        addPendingActivityLaunch(activityClassName);
        PerfMon.stop(PERFMON_START);
    }

    /**
     * Order matters: the download receiver and database are set up first so checkDownloads can act
     * on downloads that changed while paused, the RESUME state is recorded, and only then, if the
     * app was not yet in the foreground, an application resume is attempted.
     */
    void _resume(@NonNull Activity activity){
        if (bfgAssert.isNotNull(activity, "Activity instance cannot be null in _resume")) {
            PerfMon.start(PERFMON_RESUME);
            registerDownloadReceiver(activity);
            Activity parentViewController = getSafeParentViewController();
            openDownloadDatabase(parentViewController);
            checkDownloads();
            updateActivityStatus(activity, BFG_ACTIVITY_STATE_RESUME);

            // With the screen still locked the application resume is deferred: a user-present
            // receiver is registered on the parent activity and the method returns early, skipping
            // placements, the activity resume notification and the PerfMon stops.
            if (mActivityStateResumed == false) {
                KeyguardManager myKM = (KeyguardManager) getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM.inKeyguardRestrictedInputMode()) {
                    if (!isUserPresentReceiverRegistered(parentViewController)) {
                        registerUserPresentReceiver(parentViewController);
                        bfgLog.debug(TAG, "ACTIVITY! - Keyguard Unlocked, Broadcast Receiver registered " + activity.toString());
                    }
                    bfgLog.debug(TAG, "ACTIVITY! - Keyguard is locked! " + activity.toString());
                    return;
                } else {
                    // Unlocked: any user-present receiver left from a locked resume is dropped and
                    // this resume is treated as the application resume.
                    if (isUserPresentReceiverRegistered(parentViewController)) {
                        unregisterUserPresentReceiver(parentViewController);
                    }
                    attemptToResumeApplication(activity);
                    bfgLog.debug(TAG, "ACTIVITY! - BFG_NOTIFICATION_APP_RESUME Sent " + activity.toString());
                }
            }

            // Placements are resumed only for the parent activity, by reference comparison.
            if (isParentViewController(activity)) {
                bfgPlacementsInternal.onResume(activity);
            }

            // Raise 'bfg_activity_resume' notification
            NSNotification not = NSNotification.notificationWithName("bfg_activity_resume", activity);
            NSNotificationCenter.dispatchNotification(not);

            PerfMon.stop(PERFMON_RESUME);

            // The first completed resume after launch ends the launch timing, and the inherited
            // flag makes sure that happens only once.
            if (mPerfMonForInitialLaunchFinished == false) {
                PerfMon.stop(PERFMON_LAUNCH);
                mPerfMonForInitialLaunchFinished = true;
            }
        }
    }

    /**
     * Mirrors _resume: hides the soft keyboard unless disabled for this activity, drops its
     * download receiver, releases one database reference and removes the parent's user-present
     * receiver before recording PAUSE and pausing placements.
     */
    void _pause(@NonNull Activity activity){
        if (bfgAssert.isNotNull(activity, "Activity instance cannot be null in _pause")) {
            bfgLog.debug(TAG, "ACTIVITY! - Pause activity called " + simpleObjectId(activity));
            _hideSoftKeyboard(activity);
            unregisterDownloadReceiver(activity);
            closeDownloadDatabase();
            Activity parentViewController = getSafeParentViewController();
            if (isUserPresentReceiverRegistered(parentViewController)) {
                unregisterUserPresentReceiver(parentViewController);
            }
            updateActivityStatus(activity, BFG_ACTIVITY_STATE_PAUSE);

            bfgPlacementsInternal.onPause(activity);

            // Raise 'bfg_activity_pause' notification
            NSNotification not = NSNotification.notificationWithName("bfg_activity_pause", activity);
            NSNotificationCenter.dispatchNotification(not);
        }
    }

    /**
     * Records STOP and counts down MidaLor, then resigns the application only if no tracked
     * activity is still created, started, resumed or paused, no launch is pending, the app was in
     * the foreground and the stop is not part of a configuration change such as rotation.
     */
    @SuppressLint("NewApi")
    void _stop(@NonNull Activity activity){
        if (bfgAssert.isNotNull(activity, "Activity instance cannot be null in _stop")) {
            bfgLog.debug(TAG, "ACTIVITY! - Stop activity called " + simpleObjectId(activity));
            _hideSoftKeyboard(activity);
            updateActivityStatus(activity, BFG_ACTIVITY_STATE_STOP);
            midaLorOnStop(activity);

            if (allActivitiesStopped() && mActivityStateResumed && !activity.isChangingConfigurations()) {
                attemptToResignApplication();
            }
        }
    }

    void _activityFinished(@NonNull String activityClassName) {
        // return in this case instead of throwing an NSAssert
        if (!bfgAssert.isNotNull(activityClassName, "activityClassName cannot be null in _activityFinished")) {
            return;
        }

        return;
    }

    /**
     * FINISHED removes the activity from both the state map and the stack, and its keyboard
     * setting is dropped as well.
     */
    void _activityFinished(@NonNull Activity activity){
        // return in this case instead of throwing an NSAssert
        if (!bfgAssert.isNotNull(activity, "Activity instance cannot be null in _activityFinished")) {
            return;
        }
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_FINISHED);
        // A finished activity no longer needs its keyboard closing setting.
        mNoKeyboardClosingActivityTable.remove(activity.hashCode());
    }

    // Number of started activities, used to call MidaLor.onStart/onStop only
    // for the first started and the last stopped activity.
    private int midaLorOnStartCnt = 0;
    /**
     * Latest activity started before background initialization finished;
     * midaLorOnBackgroundInitFinished hands it to MidaLor.onStart and clears it.
     */
    private Activity activityForPendingMidaLorOnStart;

    private void midaLorOnStart(@NonNull Activity activity){
        // MidaLor.onStart is called only when the count goes from 0 to 1 and the background
        // init has finished. Otherwise the activity is remembered for
        // midaLorOnBackgroundInitFinished.
        if (midaLorOnStartCnt == 0 && bfgRave.sharedInstance().isBackgroundInitFinished()) {
            MidaLor.onStart(activity);
        } else {
            // Keep the last activity so MidaLor can be started with it
            // once its background initialization has finished.
            activityForPendingMidaLorOnStart = activity;
        }
        // The counter is raised in both branches so every midaLorOnStop has a matching start.
        // Example: two activities start before initialization, the count reaches 2 and the second
        // is kept; when initialization finishes MidaLor.onStart runs once with it.
        midaLorOnStartCnt++;
    }

    private void midaLorOnStop(@NonNull Activity activity){
        // MidaLor.onStop is called only when the count drops back to 0. A negative count is
        // logged and clamped to 0.
        midaLorOnStartCnt--;
        if (midaLorOnStartCnt < 0) {
            bfgLog.e(TAG, "midaLorOnStop was called more times than midaLorOnStart. This should never happen!");
            midaLorOnStartCnt = 0;
        }

        if (midaLorOnStartCnt == 0 && bfgRave.sharedInstance().isBackgroundInitFinished() && MidaLor.isInitialized()) {
            // Only call MidaLor.onStop if it is initialized.
            MidaLor.onStop(activity);
        }
    }

    private void midaLorOnBackgroundInitFinished() {
        // Called once Rave is ready. If an activity was started before that,
        // call MidaLor.onStart for it now.
        if (midaLorOnStartCnt > 0 && activityForPendingMidaLorOnStart != null) {
            MidaLor.onStart(activityForPendingMidaLorOnStart);
            activityForPendingMidaLorOnStart = null;
        }
    }

    /**
     * Reports the classification made by the last sessionStart; setFromBFPush lets other code
     * override it.
     */
    public static boolean isFromBFPush()
    {
        return sFromBFPush;
    }

    public static void setFromBFPush(boolean fromBFPushFlag)
    {
        sFromBFPush = fromBFPushFlag;
    }

    /*
     * Remembers an intent whose push or deep link data has already been handled,
     * so that another onResume with the same intent ignores that data.
     */
    protected static void ignorePushDataOnResume(@NonNull Intent intent) {
        // Only the reference is kept, so a later sessionStart skips the extras of this exact
        // Intent object.
        sIgnorePushDeepLinkForIntent = intent;
    }

    /**
     * Checks whether the push or deep link data of this intent has already been handled.
     * @param intent
     * @return true if the intent is the one saved by ignorePushDataOnResume
     */
    protected static boolean shouldIgnorePushDataOnResume(@NonNull Intent intent) {
        // Reference equality: another Intent with identical extras is not ignored, and a null
        // intent never matches.
        return intent != null && intent == sIgnorePushDeepLinkForIntent;
    }

    /**
     * The result of the null check is not used, so the value is assigned in every case.
     */
    @Override
    public void setSessionEndEvent(@NonNull String strValue)
    {
        bfgAssert.isNotNull(strValue, "String parameter cannot be null");

        sessionEndEvent = strValue;
    }

    /**
     * Resets the per-instance tracking state before initializing the singletons, marks the manager
     * initialized and then schedules the bfgRave wait; savedInstanceState is not read.
     */
    protected void setup(@Nullable Bundle savedInstanceState) {
        bfgLog.d(TAG, "BFG SDK - Initialization starting.");

        PerfMon.start(PERFMON_SETUP);
        bfgCrashlytics.initialize();
        mEventHandler = new Handler();
        mActivityStateResumed = false;
        mActivityStates.clear();
        mNoKeyboardClosingActivityTable.clear();
        mSessionCount = 0;

        // Each ClassDependency carries a key, an initializer Runnable and the keys it depends on;
        // initializeSingletons receives the complete list built below.
        new BackgroundInitialization().initializeSingletons(getAllClassDependencies());

        mInitialized = true;
        PerfMon.stop(PERFMON_SETUP);
        bfgLog.d(TAG, "BFG SDK - Initialization complete.");
        deferInitRaveOnUIThread();
    }

    /**
     * Builds the dependency graph: the first argument of each entry is its key (a class name or a
     * TASK_ string), the Runnable initializes it and the remaining names are the keys it depends
     * on. bfgSettings lists none and is the root; for example bfgCcsManager depends on
     * NSNotificationCenter, bfgSettings, bfgReporting and bfgVolley, and bfgReporting in turn
     * depends on bfgPushManager.
     */
    ArrayList<ClassDependency> getAllClassDependencies() {
        ArrayList<ClassDependency> classDependencies = new ArrayList<>();

        classDependencies.add(new ClassDependency(bfgCcsManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgCcsManager.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgReporting.class.getName(), bfgVolley.class.getName()));

        // Beyond connectivity monitoring, this entry subscribes the shared manager to the app
        // resume and pause, startup and session notifications and to bfgRave start, so the
        // lifecycle handlers are only wired up when a topmost activity is tracked when it runs.
        classDependencies.add(new ClassDependency(bfgConnectivity.class.getName(), new Runnable() {
            @Override
            public void run() {
                Activity topMostController = getTopMostViewController();
                if (topMostController != null) {

                    bfgConnectivity.startMonitoringConnectivity(topMostController.getApplicationContext());

                    // Each call pairs a handler method name on the observer with the notification
                    // name that triggers it, for example bfg_app_resume calls
                    // notification_application_resumed.
                    bfgManagerInternal observer = (bfgManagerInternal) sharedInstance();
                    NSNotificationCenter.AddObserver(observer, "notification_application_resumed", "bfg_app_resume", null);
                    NSNotificationCenter.AddObserver(observer, "notification_application_resigned", "bfg_app_pause", null);
                    NSNotificationCenter.AddObserver(observer, "notification_session_after_startup", "bfg_session_after_startup", null);
                    NSNotificationCenter.AddObserver(observer, "notification_startup_advertisingIdAvailable", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
                    NSNotificationCenter.AddObserver(observer, "notification_startup_sessionStart", "bfg_session_start", null);

                    bfgRave.sharedInstance().listenForRaveStarted(new bfgRave.RaveStartedListener() {
                        @Override
                        public void onComplete() {
                            notification_startup_raveStarted();
                        }
                    });

                } else {
                    bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
                    bfgLog.debug("bfgConnectivity", "STARTUP: startMonitoringConnectivity not called - topMostController is null");
                }
            }
        }, bfgSettings.class.getName(), NSNotificationCenter.class.getName()));

        // Empty initializer: the entry only places bfgDebugStore in the graph after bfgSettings.
        classDependencies.add(new ClassDependency(bfgDebugStore.class.getName(), new Runnable() {
            @Override
            public void run() {
            }
        }, bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(bfgGameTokenManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgGameTokenManager.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgPurchaseInternal.class.getName()));

        classDependencies.add(new ClassDependency(bfgGdprManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                // The listener is added before initialize, so any policy callback made during
                // initialization already reaches sPolicyListener; the consent flag read afterwards
                // is what bfgPlacementsInternal later receives.
                bfgGdprManager.addPolicyListener(sPolicyListener);
                bfgGdprManager.initialize(getBaseContext());
                mRequiresGdprConsent = bfgGdprManager.getInstance().isConsentRequired();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgVolley.class.getName(), gdprReporting.class.getName(), bfgConnectivity.class.getName()));

        classDependencies.add(new ClassDependency(bfgHasOffers.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgHasOffers.initialize();
            }
        }, bfgSettings.class.getName(), bfgTimeManager.class.getName()));

        classDependencies.add(new ClassDependency(bfgInterstitialManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgInterstitialManager.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(bfgKontagent.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgKontagent.initialize();
            }
        }, bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(bfgKTCustomEventManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                Activity topMostController = getTopMostViewController();
                if (topMostController != null) {
                    bfgKTCustomEventManager.startService(topMostController.getBaseContext());
                } else {
                    bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
                    bfgLog.debug("bfgKTCustomEventManager", "STARTUP: startService not called - topMostController is null");
                }
            }
        }, bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(bfgLocalNotificationManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgLocalNotificationManager.initializeWithContext(getBaseContext());
            }
        }, bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(bfgNotificationUI.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgNotificationUI.initialize();
            }
        }, bfgSettings.class.getName()));

        // Lists bfgGdprManager as a dependency, so mRequiresGdprConsent has already been read when
        // it is passed to placements here.
        classDependencies.add(new ClassDependency(bfgPlacementsInternal.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgPlacementsInternal.initialize(mRequiresGdprConsent);
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgInterstitialManager.class.getName(), bfgGdprManager.class.getName()));

        classDependencies.add(new ClassDependency(bfgPurchaseInternal.class.getName(), new Runnable() {
            @Override
            public void run() {
                // The store name defaults to google when the app_store setting is absent and
                // selects the purchase implementation passed to initialize.
                String appStore = bfgSettings.getString("app_store", "google");
                bfgSettings.getBoolean("purchaseDebugMode", false);

                bfgManagerInternal observer = (bfgManagerInternal) sharedInstance();
                NSNotificationCenter.AddObserver(observer, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
                NSNotificationCenter.AddObserver(observer, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
                NSNotificationCenter.AddObserver(observer, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
                NSNotificationCenter.AddObserver(observer, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
                NSNotificationCenter.AddObserver(observer, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
                NSNotificationCenter.AddObserver(observer, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
                // Verification start is also routed to notification_purchase_ended, which moves an
                // in-progress purchase to COMPLETED.
                NSNotificationCenter.AddObserver(observer, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
                bfgPurchaseInternal.initialize(appStore);

                // The state is set to NONE only after purchases have been initialized.
                mPurchaseState = BFG_IAP_STATE_NONE;
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgTimeManager.class.getName(), bfgReporting.class.getName()));

        classDependencies.add(new ClassDependency(bfgPushManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgPushManager.initialize();
                // Decides from the parent activity's launch extras whether a push open has to be
                // reported; the report itself waits for the first application resume.
                mPushReportingIsQueued = bfgPushManager.shouldReportPush(getParentViewController().getIntent().getExtras());
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgKontagent.class.getName()));

        classDependencies.add(new ClassDependency(bfgRating.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgRating.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(bfgReporting.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgReporting.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgTimeManager.class.getName(), bfgPushManager.class.getName(), bfgVolley.class.getName()));

        classDependencies.add(new ClassDependency(bfgSettings.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgSettings.initialize();

                // The settings file to load depends on whether this launch is a fresh install or
                // an upgrade, see getSettingsFilename.
                String settingsFileToOpen = getSettingsFilename();
                bfgSettings.loadSettingsFromFile(settingsFileToOpen);
            }
        }));

        classDependencies.add(new ClassDependency(bfgTimeManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgTimeManager.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(bfgUtils.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgUtils.initialize();
            }
        }, bfgSettings.class.getName(), NSNotificationCenter.class.getName()));

        // Needs the topmost activity's context; when no activity is tracked yet, neither bfgVolley
        // nor MockVolley is initialized and the step only logs.
        classDependencies.add(new ClassDependency(bfgVolley.class.getName(), new Runnable() {
            @Override
            public void run() {
                Activity topMostController = getTopMostViewController();
                if (topMostController != null) {
                    bfgVolley.initialize(topMostController.getBaseContext());
                    MockVolley.initialize();
                } else {
                    bfgLog.w("bfgVolley", "STARTUP: initialize skipped - topMostController is null");
                    bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
                }
            }
        }, bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(gdprReporting.class.getName(), new Runnable() {
            @Override
            public void run() {
                gdprReporting.initialize();
            }
        }, bfgSettings.class.getName()));

        classDependencies.add(new ClassDependency(NSNotificationCenter.class.getName(), new Runnable() {
            @Override
            public void run() {
                NSNotificationCenter.initialize();
            }
        }, bfgSettings.class.getName()));

        // Fetches the store key at most once per manager instance and only for the
        // bfgPurchaseGoogle implementation; when offline it subscribes to connectivity changes so
        // notification_network_changed can retry.
        classDependencies.add(new ClassDependency("TASK_GET_GOOGLE_STORE_KEY", new Runnable() {
            @Override
            public void run() {
                if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) {
                    if (isColdStart(ONETIME_GET_PLAYSTORE_KEY) == true) {
                        if (checkForInternetConnection(false)) {
                            bfgUtils.getAndroidStoreKey();
                        } else {
                            bfgManagerInternal observer = (bfgManagerInternal) sharedInstance();
                            NSNotificationCenter.AddObserver(observer, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
                        }
                    }
                }
            }
        }, bfgSettings.class.getName(), bfgPurchaseInternal.class.getName()));

            // Builds the notification channels from the topmost activity's base context, and only
            // logs when no activity is tracked.
            classDependencies.add(new ClassDependency("TASK_BUILD_OREO_CHANNELS", new Runnable() {
                @Override
                public void run() {
                    Activity topMostController = getTopMostViewController();
                    if (topMostController != null) {
                        bfgNotification.buildNotificationChannels(topMostController.getBaseContext());
                    } else {
                        bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
                    }
                }
            }, NSNotificationCenter.class.getName(), bfgSettings.class.getName()));

        return classDependencies;
    }

    private void deferInitRaveOnUIThread() {
        // Wait for Rave to be ready in a task posted to this thread's handler,
        // so that setup itself is not held up.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                bfgLog.debug(TAG, "Initializing bfgRaveInternal in the background (may already be initialized)");
                PerfMon.start(PERFMON_RAVE);
                // The wait runs inside the posted task; the ready listener then ends the bfgRave
                // timing and releases any MidaLor start held back by midaLorOnStart.
                bfgRave.waitForRaveReady();
                bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
                    @Override
                    public void onComplete(String raveId) {
                        PerfMon.stop(PERFMON_RAVE);
                        midaLorOnBackgroundInitFinished();
                    }
                });
            }
        });
    }

    /**
     * Get the time interval in seconds between showings of the dashboard.
     * If we don't get a value from remote settings, default to the variable above.
     *
     * @return The dashboard interval in seconds.
     */
    private int getDashTimeout() {
        // Example: with no dashboard_timeout setting the gap is 3600 seconds, so the dashboard is
        // offered at most once an hour.
        return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT_SECS);
    }

    /**
     * @return Has startup finished
     */
    public boolean startupIsComplete() {
        // True once the advertising id, session start and bfgRave start have all been seen.
        return mStartupNotificationHasBeenRaised;
    }

    /************************************************************
     [notification_purchase_started]

     @param notification
     ****/
    public void notification_purchase_started(@Nullable NSNotification notification) {
        bfgLog.debug(TAG, "bfgManager notification_purchase_started");
        mPurchaseState = BFG_IAP_STATE_IN_PROGRESS;
    }

    /************************************************************
     [notification_purchase_ended]

     @param notification
     ****/
    public void notification_purchase_ended(@Nullable NSNotification notification) {
        // Only a purchase that was started moves to COMPLETED; an end notification that arrives
        // while the state is NONE leaves it unchanged.
        bfgLog.debug(TAG, "bfgManager notification_purchase_ended");
        if (mPurchaseState != BFG_IAP_STATE_NONE) {
            mPurchaseState = BFG_IAP_STATE_COMPLETED;
        }
    }


    /************************************************************
     * [notification_startup_advertisingIdAvailable]
     *
     * @param notification
     ****/
    public void notification_startup_advertisingIdAvailable(NSNotification notification) {
        mUdidHasBeenRetrieved = true;
        possiblyRaiseStartupCompleteNotification();
    }

    /************************************************************
     * [notification_startup_sessionStart]
     *
     * @param notification
     ****/
    public void notification_startup_sessionStart(NSNotification notification) {
        mSessionHasStarted = true;
        possiblyRaiseStartupCompleteNotification();
    }

    /**
     * Called from the bfgRave started listener registered in the bfgConnectivity initialization
     * step.
     */
    private void notification_startup_raveStarted() {
        mRaveHasStarted = true;
        possiblyRaiseStartupCompleteNotification();
    }

    /**
     * Synchronized because the three prerequisites arrive from separate notifications and
     * callbacks. Example: advertising id then session start leave it waiting; bfgRave start
     * completes the set, the advertising-id observer is removed and the notification posted. Every
     * later call, such as the session start of each new session, reposts it, which is how
     * notification_session_after_startup runs again per session.
     */
    private synchronized void possiblyRaiseStartupCompleteNotification() {
        if (mStartupNotificationHasBeenRaised) {
            // Startup has already completed, raise the notification again.
            NSNotification startupNotification = NSNotification.notificationWithName("bfg_session_after_startup", null);
            NSNotificationCenter.PostNotification(startupNotification, 0);

        } else if ((mUdidHasBeenRetrieved == true) && (mSessionHasStarted == true) && (mRaveHasStarted == true)) {
            // All prerequisites of startup have been met.
            NSNotificationCenter.RemoveObserver(this, "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);

            NSNotification startupNotification = NSNotification.notificationWithName("bfg_session_after_startup", null);
            NSNotificationCenter.PostNotification(startupNotification, 0);

            mStartupNotificationHasBeenRaised = true;
        }
    }

    /************************************************************
     * [notification_session_after_startup]
     *
     * Raised once the startup prerequisites have been met.
     ****/
    public void notification_session_after_startup(@Nullable NSNotification notification) {
        // Runs after startup and after every later session start: preloads a deferred dashboard
        // page, sends the session start event once per session, begins the log session, logs the
        // install only in the first-launch session, and tags crash reports with the bfgRave id and
        // BFGUDID.
        bfgLog.debug(TAG, "bfgManager notification_session_start");

        if (mShouldPreloadWebGDN == true) {
            preLoadGDN();
        }

        // sessionEnd clears this flag, so the event is sent again for the next session but not for
        // reposts within one session.
        if (!mSessionStartEventAlreadySent) {
            bfgLog.d(TAG, "BFG SDK - Session start event.");
            bfgReporting.sharedInstance().sendSessionStartEvent();
            mSessionStartEventAlreadySent = true;
        }

        bfgReportingInternal.beginLogSession();

        if (bfgAppUtils.isFirstLaunchSession()) {
            bfgReporting.sharedInstance().logInstallEvent();
        }

        if (Crashlytics.getInstance() != null) {
            Crashlytics.setUserIdentifier(bfgRave.sharedInstance().currentRaveId());
        }

        //store a value for the BFGUDID so we can send it in crash reports
        bfgCrashlytics.sharedInstance().setString("BFGUDID", bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000"));

    }

    /************************************************************
     * [attemptToResignApplication]
     *
     * Called when all activities have stopped; raises the
     * application pause notification unless a purchase is in progress.
     ****/
    public void attemptToResignApplication() {
        // While a purchase is in progress nothing happens, so the app stays in the foreground.
        // Returning early for a non-SDK activity clears the foreground flag without a pause, which
        // makes the next _resume call attemptToResumeApplication, where the flag set by the caller
        // swallows that resume.
        if (mPurchaseState != BFG_IAP_STATE_IN_PROGRESS) {
            if (isShowingNonBfgActivity()) {
                // We shouldn't resign the application if we are currently opening a non-BFG activity
                // like for example, the picture intent.
                mActivityStateResumed = false;
                return;
            }

            // Resetting COMPLETED to NONE here means the resume that follows this pause is posted
            // normally instead of being absorbed.
            if ((mPurchaseState == BFG_IAP_STATE_COMPLETED) || (mPurchaseState == BFG_IAP_STATE_NONE)) {
                // If the purchase (or restore) was completed, reset the state and continue.
                // OR if the purchase was not active at the time of resignation, continue.
                mPurchaseState = BFG_IAP_STATE_NONE;

                NSNotification not = NSNotification.notificationWithName("bfg_app_pause", null);
                NSNotificationCenter.dispatchNotification(not);

                bfgLog.d(TAG, "BFG SDK - Application paused.");
            }
        }
    }

    public void attemptToResumeApplication() {
        attemptToResumeApplication(null);
    }

    /**
     * A purchase that is in progress or just completed absorbs the resume without a notification;
     * COMPLETED is reset to NONE, so exactly one resume is absorbed. Example: the purchase UI
     * closes with COMPLETED, that resume is skipped and the state becomes NONE, so the next
     * foreground return posts bfg_app_resume.
     */
    public void attemptToResumeApplication(Activity activityResumed) {
        if (mPurchaseState == BFG_IAP_STATE_IN_PROGRESS || mPurchaseState == BFG_IAP_STATE_COMPLETED) {
            bfgLog.debug(TAG, "bfgManager Resume mPurchaseState = " + mPurchaseState);
            if (mPurchaseState == BFG_IAP_STATE_COMPLETED) {
                mPurchaseState = BFG_IAP_STATE_NONE;
                return;
            } else {
                // mPurchaseState == BFG_IAP_STATE_IN_PROGRESS
                return;
            }
        } else {
            // mPurchaseState == BFG_IAP_STATE_NONE
            if (isShowingNonBfgActivity()) {
                // Ignore this resume, it comes back from a non-BFG activity.
                mActivityStateResumed = true;
                // Once the Application resume event has been ignored, we can clear the isShowingNonBfgActivity flag.
                setIsShowingNonBfgActivity(false);
                return;
            } else {
                // The resumed activity travels as the notification object and becomes
                // savedActivityResumed in notification_application_resumed; the no-argument
                // overload sends null.
                NSNotification not = NSNotification.notificationWithName("bfg_app_resume", activityResumed);
                NSNotificationCenter.dispatchNotification(not);
            }
        }
    }

    /************************************************************
     [notification_application_resigned]

     @param notification
     ****/
    @SuppressLint("NewApi")
    public void notification_application_resigned(@Nullable NSNotification notification) {
        // Tears down the preloading WebView, ends the session and flushes the installed HTTP
        // response cache so its contents are written to disk before the app sits in the
        // background.
        mActivityStateResumed = false;

        if (sGdnLoader != null) {
            sGdnLoader.stopLoading();
            sGdnLoader.removeAllViews();
            sGdnLoader.destroy();
            sGdnLoader = null;
        }

        sessionEnd();

        bfgLog.debug(TAG, "bfgManager Resign mPurchaseState = " + mPurchaseState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }
    }

    /**
     * [notification_application_resumed]
     *
     * Runs every time the app is brought to the foreground.
     *
     * @param notification
     */
    public void notification_application_resumed(@Nullable NSNotification notification) {
        // The display language is captured on the first resume so later warm resumes can detect a
        // language change.
        if (mDisplayLanguage == null) {
            mDisplayLanguage = bfgUtils.userPreferredLanguage();
        }

        final Activity savedActivityResumed;
        Object notification_argument = notification.getObject();
        if (notification_argument == null) {
            savedActivityResumed = null;
        } else {
            savedActivityResumed = (Activity) notification_argument;
        }

        mActivityStateResumed = true;

        // Only the first resume for this manager is cold; later ones turn a non-empty start type
        // into resume.
        final boolean isColdStart = isColdStart(ONETIME_APPLICATION_RESUMED);
        if (!isColdStart && !sessionStartType.isEmpty()) {
            sessionStartType = "resume";
        }

        // The elapsed-time check, play session decision, version tag and device info all run off
        // the calling thread, while the toast, push report, dashboard and sessionStart below run
        // right away.
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                long secondsSinceLastSession = 0;

                if (bfgSettings.get("session_endtime") != null) {
                    Long endSessionTime = (Long) bfgSettings.get("session_endtime");
                    Date now = new Date();
                    Date sessionStartTime = bfgTimeManager.sharedInstance().adjustedDate(now.getTime());
                    // Seconds since the stored session_endtime, using the adjusted clock. Example:
                    // end at 1,000,000 ms and adjusted now 1,045,000 ms give 45, so a new play
                    // session starts; at 20 seconds the current one continues.
                    secondsSinceLastSession = (sessionStartTime.getTime()-endSessionTime) / DateUtils.SECOND_IN_MILLIS;
                }
                bfgLog.debug(TAG, String.format(Locale.US, "It's been %d seconds since last session", secondsSinceLastSession));

                // Start a new play session on a cold start or if the last session ended 30 seconds or more ago.
                if (isColdStart || secondsSinceLastSession >= 30 || playSessionId == null) {
                    startNewPlaySession();
                    // bfgUAReporting sessionStarted must be called after startNewPlaySession
                    bfgUAReporting.sessionStarted(savedActivityResumed);
                }
                else
                {
                    // Reload the startup settings only if the user has switched to another language.
                    if (!mDisplayLanguage.toString().equalsIgnoreCase(bfgUtils.userPreferredLanguage())) {
                        mDisplayLanguage = bfgUtils.userPreferredLanguage();
                        requestStartupSettings();
                    }
                }

                // Records the SDK version as eight lowercase hex digits, for example 0x102 becomes
                // 00000102.
                bfgCrashlytics.sharedInstance().setString("bfgSdkVersion", String.format(Locale.US, "%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));

                bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();
            }
        });

        // The welcome toast is shown at most once per manager instance, after bfgRave is ready, on
        // the activity whose resume started this.
        bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
            @Override
            public void onComplete(String raveId) {
                if(isColdStart(ONETIME_SHOW_WELCOME_TOAST)) {
                    WelcomeToast.showIfLoggedIn(savedActivityResumed);
                }
            }
        });

        // Push reporting was deferred until the first resume; the push data
        // is read from the parent activity's intent.
        if (mPushReportingIsQueued) {
            Activity parentViewController = getSafeParentViewController();
            if (parentViewController.getIntent() != null) {
                bfgPushManager.reportPush( parentViewController, parentViewController.getIntent().getExtras() );
            }
            mPushReportingIsQueued = false;
        }

        showGdnDashboard(savedActivityResumed);

        // sessionStart posts bfg_session_start, which feeds the startup prerequisites and, after
        // startup, the per-session handling.
        sessionStart(savedActivityResumed);
        bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Application resumed: %s start", isColdStart ? "cold" : "warm"));

    }

    /**
     * Replaces the play session id, queues a startup settings request and posts
     * bfg_new_play_session; the request is asynchronous, so the notification can arrive before the
     * new settings are stored.
     */
    private void startNewPlaySession() {
        playSessionId = UUID.randomUUID().toString();
        bfgLog.debug(TAG, String.format(Locale.US, "Setting new playSessionId to %s", playSessionId));
        requestStartupSettings();
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("bfg_new_play_session", null),0);
    }


    @Override
    public void showView(@NonNull Class<?> theClass) {
        showView(theClass, null);
    }

    /**
     * Only Activity subclasses are launched, from the topmost tracked activity; other classes, or
     * no tracked activity, do nothing. activityStarted is called with the class name right after
     * startActivity.
     */
    @Override
    public void showView(@NonNull Class<?> theClass, @Nullable Bundle extras) {
        if (!bfgAssert.isNotNull(theClass, "theClass parameter cannot be null in showView")) {
            bfgLog.e(TAG, "Unable to show view: class is null");
        } else if (Activity.class.isAssignableFrom(theClass)) {
            Activity topActivity = getTopMostViewController();
            if (topActivity != null) {
                Intent intent = new Intent(topActivity, theClass);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                topActivity.startActivity(intent);
                bfgLog.debug(TAG, "showView topActivity " + topActivity.toString());
                activityStarted(theClass.getName());
            }
        }
    }

    /**
     * Runs a chain of gates in order: parent activity only, GDPR consent, already showing,
     * disabled, bfgRave modal, run countdown, time since last show, connectivity. Most exits send
     * the continue message instead, but a non-parent activity, an already-showing dashboard or a
     * showing modal return with no notification at all.
     */
    private void showGdnDashboard(@NonNull Activity activity) {
        // Only allow dashboard to show in parent activity.
        if (!isParentViewController(activity)) {
            return;
        }
        if (mRequiresGdprConsent) {
            sendContinueMessage();
            return;
        }

        if (currentUIType() == BFGDASH_UI_TYPE_DASHWIN || currentUIType() == BFGDASH_UI_TYPE_DASHFULL) {
            // The dashboard is already showing
            return;
        }

        // Dashboard disabled
        if (bfgSettings.getInteger("dashboard_active", 0) == 0) {
            bfgLog.debug(TAG, "sendContinueMessage Dashboard disabled");
            sendContinueMessage();
            return;
        }

        // A Rave modal is showing
        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }

        // number of runs
        if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0) {
            // Each qualifying resume lowers the stored countdown. Example: a value of 2 is lowered
            // to 1 and then 0 on two resumes, both skipped; the third resume moves on to the time
            // check.
            int countdown = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
            bfgSettings.set("dashboard_show_after_this_many_runs", countdown - 1);
            bfgLog.debug(TAG, "sendContinueMessage dashboard_show_after_this_many_runs not met");
            sendContinueMessage();
            return;
        }

        // check time last shown against the time now
        long lastTimeShown = bfgSettings.getLong("dashboard_last_shown_dtm", 0);
        // Uses device time in seconds. Example: last shown at 10,000 s and now 12,000 s give
        // 2,000, below the 3600 default, so the dashboard is skipped.
        long dateNowSeconds = new Date().getTime() / DateUtils.SECOND_IN_MILLIS;
        if ((dateNowSeconds - lastTimeShown) < getDashTimeout()) {
            bfgLog.debug(TAG, "sendContinueMessage not enough time = dashboard_timeout");
            sendContinueMessage();
            return;
        }

        if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            bfgLog.debug(TAG, "sendContinueMessage, we are offline");
            bfgReporting.sharedInstance().recordGDNNoInternet();
            sendContinueMessage();
            return;
        }

        // Placements are suppressed before the dashboard opens, and the show time is recorded only
        // after showView has been called.
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        showView(bfgWebGDNViewController.class, null);

        bfgSettings.set("dashboard_last_shown_dtm", dateNowSeconds);
    }

    /**
     * Tries an installed game finder app through a custom scheme chosen by the app store setting;
     * when the store is unknown or no activity handles the scheme, a dialog on the UI thread
     * offers to open its store listing. Each callback reads the topmost activity again rather than
     * using the one captured here.
     */
    protected void selectMoreGamesDisplay() {
        Activity topMostActivity = getTopMostViewController();
        if (topMostActivity != null) {
            String gameFinderURI = null;
            String appStore = bfgSettings.getString("app_store", "google");
            if (appStore.equalsIgnoreCase("google")) {
                gameFinderURI = "com.telvator.gamesappandroidgooglefree://";
            }
            else if (appStore.equalsIgnoreCase("amazon")) {
                gameFinderURI = "com.telvator.gamesappandroidamazonfree://";
            }

            if (gameFinderURI != null) {
                Intent showMoreGamesIntent = new Intent();
                showMoreGamesIntent.setAction(Intent.ACTION_VIEW);
                showMoreGamesIntent.setData(Uri.parse(gameFinderURI));
                // resolveActivity returns null when nothing handles the intent, so startActivity
                // is only called when it cannot throw ActivityNotFoundException for lack of a
                // handler.
                if (showMoreGamesIntent.resolveActivity(topMostActivity.getPackageManager()) != null) {
                    topMostActivity.startActivity(showMoreGamesIntent);
                    setSessionEndEvent("gamefinder");
                    return;
                }
            }

            // If we didn't find the game finder app, offer to download it
            topMostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Activity topMostActivity = bfgManager.sharedInstance().getTopMostViewController();
                    if (topMostActivity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(topMostActivity);
                        builder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));
                        builder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Activity topMostActivity = bfgManager.sharedInstance().getTopMostViewController();
                                if (topMostActivity != null) {
                                    String appStore = bfgSettings.getString("app_store", "google");
                                    Intent installGameFinder = new Intent();
                                    installGameFinder.setAction(Intent.ACTION_VIEW);
                                    if (appStore.equalsIgnoreCase("amazon")) {
                                        installGameFinder.setData(Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree"));
                                    } else {
                                        installGameFinder.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
                                    }

                                    // Open the Play Store/Amazon with the Game Finder page loaded
                                    if (installGameFinder.resolveActivity(topMostActivity.getPackageManager()) != null) {
                                        topMostActivity.startActivity(installGameFinder);
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel button clicked, close the dialog box
                            }
                        });
                        // The end event is set when the dialog is built, whichever button the user
                        // later presses.
                        setSessionEndEvent("gamefinder");
                        AlertDialog dialog = builder.create();
                        bfgAlertUtils.showWithFixedSizeText(topMostActivity, dialog);
                    }
                }
            });
        }
    }

    @Override
    public void showMoreGames() {
        selectMoreGamesDisplay();
    }

    @Override
    public void sendMoreGamesClosedMessage() {
        NSNotification not = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
        NSNotificationCenter.PostNotification(not, 0);
        bfgPlacements.sharedInstance().logPlacement("moregames_closed");
    }

    public void sendContinueMessage() {
        // The first time this runs, send the continue notification,
        // afterwards the application resumed notification.
        NSNotification not;
        if (isColdStart(ONETIME_GDN_SHOWN) == true) {
            not = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        } else {
            not = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }

        NSNotificationCenter.PostNotification(not, 0);

        Activity parent = getSafeParentViewController();
        // Preloading is wanted only when the parent activity is not the dashboard controller
        // itself, judged by whether its component's short name contains that class's simple name.
        mShouldPreloadWebGDN = !parent.getComponentName().toShortString().contains(bfgWebGDNViewController.class.getSimpleName());
        // When the UDID or GDPR conditions block an immediate preload, mShouldPreloadWebGDN stays
        // true and notification_session_after_startup can preload later.
        if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000") && mShouldPreloadWebGDN == true && mRequiresGdprConsent == false) {
            // Only want to preload the GDN if one does not get displayed automatically.

            preLoadGDN();
        }
    }

    /**
     * Clears the preload flag first, then loads only when the dashboard is active and the run
     * countdown has reached zero: installs an HTTP response cache under the app cache directory,
     * builds the dashboard URL and loads it in an invisible JavaScript-enabled WebView whose
     * client is given the same URL.
     */
    synchronized private void preLoadGDN() {
        mShouldPreloadWebGDN = false;

        int runAfterCount = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
        if (bfgSettings.getInteger("dashboard_active", 0) != 0 && runAfterCount <= 0) {
            String page;

            try {
                File httpCacheDir = new File(getBaseContext().getCacheDir(), "http");
                // 10 * 1024 * 1024 = 10,485,760 bytes.
                long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            } catch (IOException e) {
                bfgLog.debug(TAG, "HttpResponseCache not available.");
            }

            String gdn_base_url = bfgSettings.getString("gdn_url", "https://gdn.publisher.example/");
            page = bfgWebGDNViewController.buildFullUrl(gdn_base_url);

            sGdnLoader = new WebView(getBaseContext());
            sGdnLoader.getSettings().setJavaScriptEnabled(true);
            // always load from the network
            sGdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            sGdnLoader.setVisibility(View.INVISIBLE);
            bfgCacheWebViewClient webViewClient = new bfgCacheWebViewClient();
            webViewClient.setGDNDynamicUrl(page);
            sGdnLoader.setWebViewClient(webViewClient);

            sGdnLoader.loadUrl(page);
        }
    }


    public void sendMainMenuMessage() {
        NSNotification not = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        NSNotificationCenter.PostNotification(not, 0);
    }

    @Override
    public long userID() {
        return bfgSettings.getLong("UID", 0);
    }

    @Override
    public void setUserID(long userID) {
        bfgSettings.set("UID", userID);
    }

    @Override
    public boolean isWindowed() {
        return mWindowed;
    }

    @Override
    public void setWindowed(boolean bWindowed) {
        mWindowed = bWindowed;
    }


    /**
     * Suppresses placements, then shows the branding screen when the bundled branding JSON has an
     * images list and no bfgRave modal is up. Otherwise suppression is reset to whether a modal is
     * showing; the method returns true on both paths.
     */
    @Override
    public boolean startBranding() {
        bfgPlacements.sharedInstance().setSuppressPlacement(true);

        Hashtable<String, Object> rules = bfgUtils.getJSONObjectFromRes("branding");
        if (rules != null) {
            if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
                NSObjectPathWalker pathRules = NSObjectPathWalker.initWithDictionary(rules);
                Vector<String> brandinglist = (Vector<String>) pathRules.objectFromPath("images");
                if (brandinglist != null) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("brandingList", brandinglist);
                    showView(bfgBrandingViewController.class, extras);
                    return true;
                }
            }
        }

        // Branding did not start, so only a showing Rave modal still holds placements back.
        bfgPlacements.sharedInstance().setSuppressPlacement(bfgRaveInternal.sharedInstance().showingRaveModal());
        return true;
    }

    /**
     * Scans a copy of the tracked activities for a resumed dashboard controller; windowed mode
     * reports it as DASHWIN, otherwise DASHFULL, and NONE when none is resumed.
     */
    public int currentUIType() {
        int uiType = BFGDASH_UI_TYPE_NONE;

        Activity[] activityKeys = mActivityStates.keySet().toArray(new Activity[0]);
        for (final Activity activity : activityKeys) {
            int state = mActivityStates.get(activity);
            if ((state == BFG_ACTIVITY_STATE_RESUME) && (activity instanceof bfgWebGDNViewController)) {
                uiType = mWindowed ? BFGDASH_UI_TYPE_DASHWIN : BFGDASH_UI_TYPE_DASHFULL;
                break;
            }
        }

        return uiType;
    }

    /**
     * Maps the UI type to its two-letter code, for example DASHFULL gives fs and NONE gives no.
     */
    public String currentUITypeAsString() {
        String uiTypeName;
        switch (currentUIType()) {
            case BFGDASH_UI_TYPE_DASHFULL:
                uiTypeName = BFGDASH_UI_TYPE_DASHFULL_STRING;
                break;
            case BFGDASH_UI_TYPE_DASHWIN:
                uiTypeName = BFGDASH_UI_TYPE_DASHWIN_STRING;
                break;
            case BFGDASH_UI_TYPE_NONE:
                uiTypeName = BFGDASH_UI_TYPE_NONE_STRING;
                break;
            default:
                uiTypeName = BFGDASH_UI_TYPE_ADS_STRING;
                break;
        }

        return uiTypeName;
    }

    /**
     * checkForInternetConnection
     * This is the primary interface for determining the device has an internet connection.
     *
     * @param showStore
     * @return is the device online
     */
    @Override
    public boolean checkForInternetConnection(boolean showStore) {
        // Every connectivity value other than NOT_REACHABLE counts as online; when offline this
        // only logs the message, no dialog is shown.
        boolean connected = true;
        if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            LogNoInternetConnection(showStore);
            connected = false;
        }
        return connected;
    }

    /**
     * LogNoInternetConnection
     * Pretty print a message to the log
     *
     * @param showStore
     */
    private void LogNoInternetConnection(boolean showStore) {
        // Chooses among three string resources: a store-specific one by install source when
        // showStore is true, otherwise the plain no-connection message.
        String strTitle = bfgUtils.getStringFromRes("no_connection_title");
        String strMessage;

        if (showStore) {
            if (bfgAppUtils.wasInstalledFromAmazon()) {
                strMessage = bfgUtils.getStringFromRes("no_connection_store_amazon");
            } else {
                strMessage = bfgUtils.getStringFromRes("no_connection_store_google");
            }
        } else {
            strMessage = bfgUtils.getStringFromRes("no_connection");
        }

        bfgLog.d(TAG, strTitle + ": " + strMessage);
    }

    /**
     * Same message selection as LogNoInternetConnection, but shown as an alert with no callback.
     */
    @Override
    public void showAlert(boolean showStore) {

        String strTitle = bfgUtils.getStringFromRes("no_connection_title");
        String strMessage;

        if (showStore) {
            if (bfgAppUtils.wasInstalledFromAmazon()) {
                strMessage = bfgUtils.getStringFromRes("no_connection_store_amazon");
            } else {
                strMessage = bfgUtils.getStringFromRes("no_connection_store_google");
            }
        } else {
            strMessage = bfgUtils.getStringFromRes("no_connection");
        }
        bfgAlertUtils.showCustomAlert(strTitle, strMessage, null);
    }

    @Override
    public void showSupport() {
        bfgHelpCenter.getInstance().showHelpCenterLandingPage(getSafeParentViewController());
    }

    @Override
    public void showPrivacy() {
        // The VAR_COUNTRY_CODE token is filled in by showWebBrowser from the country suffix
        // resource.
        showWebBrowser("http://www.games-vendor.example/VAR_COUNTRY_CODE/company/privacy.html");
    }

    @Override
    public void showTerms() {
        showWebBrowser("http://www.games-vendor.example/VAR_COUNTRY_CODE/company/terms.html");
    }

    /**
     * Substitutes the country suffix for VAR_COUNTRY_CODE, then the U1LINK keywords with the web
     * code and the URL keywords, and opens the result in the SDK browser activity.
     */
    @Override
    public void showWebBrowser(@NonNull String startPage) {
        if (bfgAssert.isNotNull(startPage, "startPage parameter cannot be null in showWebBrowser")) {
            String strSuffix = bfgUtils.getStringFromRes("country_domain_suffix_codes");
            String url = bfgUtils.replaceString(startPage, "VAR_COUNTRY_CODE", strSuffix);
            url = bfgUtils.replace_U1LINK_Keywords(url, "web");
            url = bfgUtils.replaceURLKeywords(null, null, url, null);
            startWebBrowser(url);
        }
    }

    public void removeWebBrowser() {
        NSNotification not = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
        NSNotificationCenter.PostNotification(not, 0);
    }

    @Override
    public boolean navigateToURL(@NonNull String urlString) {
        return navigateToURL(urlString, false);
    }

    /**
     * Null or offline input returns false after logging. Otherwise keywords are substituted with
     * the current UI code; referral links get an identifier appended and go through getRedirect,
     * which re-enters with skipRedirect true, and other links open with ACTION_VIEW. Every path
     * that does not return true sets sessionEndEvent to FAS.
     */
    public boolean navigateToURL(@NonNull String urlString, boolean skipRedirect) {
        if (!bfgAssert.isNotNull(urlString, "urlString param cannot be null in navigateToURL")) {
            bfgLog.e(TAG, "Unable to navigate to URL: URL is null");
        } else if (checkForInternetConnection(true)) {
            String url = bfgUtils.replace_U1LINK_Keywords(urlString, currentUITypeAsString());
            url = bfgUtils.replaceURLKeywords(null,null,url,null);

            // referralUri is parsed before any identifier is appended, so a direct open uses the
            // URL without it, while only the redirect lookup receives the extended one.
            Uri referralUri = Uri.parse(url);
            String scheme = referralUri.getScheme();
            String referralHost = referralUri.getHost();
            String navigationTag = referralUri.getQueryParameter("bfg_nav_tag");

            try {
                // If the supplied URL is a web referral link and we have not yet done a redirect lookup (skipRedirect is false or not set)
                if (skipRedirect != true && bfgUrlUtils.isReferralUrl(referralHost, navigationTag)) {

                    // Append the google_aid (or android_id) to the URL and look up its redirect location,
                    // then navigate to that URL, or to this one if there is no redirect.
                    if (bfgUtils.googleAid() != null) {
                        // Prefers the advertising id; the device identifier is used only when it
                        // is null, and with neither the URL goes to the redirect lookup unchanged.
                        url = referralUri.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
                    } else if (bfgUtils.getUniqueIdentifier() != null) {
                        url = referralUri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
                    } else {
                        bfgLog.e(TAG, "Unable to add identifying query parameter to referral url.");
                    }

                    // The redirect lookup calls this method again with skipRedirect as true
                    getRedirect(url);
                    // Returns true as soon as the lookup is queued; the real navigation happens
                    // later in onPostExecute.
                    return true;
                }

                // Start activity with url
                startActivityWithDataUri(referralUri);
                return true;

            } catch (ActivityNotFoundException ex) {
                // Only market and amzn schemes get a fallback, rewritten into a retail web link;
                // any other unhandled scheme falls through to return false.
                if ("market".equals(scheme) || "amzn".equals(scheme)) {
                    Uri uriTransformed = Uri.parse(transformDeepLinkToRetailLink(referralUri));
                    startActivityWithDataUri(uriTransformed);
                    return true;
                } else {
                    bfgLog.debug(TAG, "Activity not found for scheme: " + scheme);
                }
            } catch (Exception e) {
                // Any other failure is logged with the substituted URL and ends in the false
                // return below.
                bfgLog.e(TAG, "Invalid URL supplied to navigateToURL: " + url);
            }
        } else {
            bfgLog.e(TAG, "Unable to navigate to URL: no network connection");
        }

        sessionEndEvent = "FAS";
        return false;
    }

    /**
     * Passes the URL to bfgWebBrowser through the startURL extra.
     */
    public void startWebBrowser(@NonNull String url) {
        if (bfgAssert.isNotNull(url, "url parameter cannot be null in startWebBrowser")) {
            Bundle extras = new Bundle();
            extras.putString("startURL", url);

            showView(bfgWebBrowser.class, extras);
        }
    }


    /**
     * Starts a redirect lookup for the given preRedirect url.
     * Calls navigateToURL(url, true) with the resulting redirected url upon completion of the request
     *
     * @param preRedirect - the url to check for a redirect
     */
    public void getRedirect(@NonNull String preRedirect) {
        // Runs on AsyncTask: doInBackground does the network work off the main thread and
        // onPostExecute runs on the main thread.
        if (bfgAssert.isNotNull(preRedirect, "preRedirect parameter cannot be null in getRedirect")) {

            AsyncTask<String, Void, String> redirectFetcher = new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {

                    String redirectedUrl;

                    String preRedirect = params[0];
                    // prepare the connection
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(preRedirect);

                        connection = (HttpURLConnection) url.openConnection();

                        // getResponseCode makes sure the request has completed so the headers can
                        // be read. HttpURLConnection follows same-protocol redirects on its own,
                        // and getURL reflects the address it ended up at.
                        connection.connect();
                        connection.getResponseCode();

                        // try to get the redirected url
                        redirectedUrl = connection.getHeaderField("Location");
                        // Example: a response with a Location header returns that value directly;
                        // without one the connection's URL is returned, which equals the original
                        // when nothing redirected.
                        if (!TextUtils.isEmpty(redirectedUrl)) {
                            return redirectedUrl;
                        }

                        // otherwise use the url the connection ended up at
                        redirectedUrl = connection.getURL().toString();
                        if (!TextUtils.isEmpty(redirectedUrl)) {
                            return redirectedUrl;
                        }

                        // no redirect found, return the original url
                        return preRedirect;

                    } catch (MalformedURLException e) {
                        redirectedUrl = connection != null ? connection.getHeaderField("Location") : null;
                        if (!TextUtils.isEmpty(redirectedUrl)) {
                            return redirectedUrl;
                        }

                        // no redirect found, return the original url
                        return preRedirect;
                    } catch (Exception e) {
                        e.printStackTrace();

                        // since we were unable to resolve a redirect just return the original string
                        return preRedirect;
                    } finally {
                        // The connection is released on every path, including after an exception.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                // skipRedirect true makes sure the lookup result is opened directly instead of
                // being looked up again.
                @Override
                protected void onPostExecute(String result) {
                    // Open the result without another redirect lookup
                    navigateToURL(result, true);
                }
            };

            redirectFetcher.execute(preRedirect);
        }
    }

    /**
     * Starts a new session and determines how it was started.
     */
    private void sessionStart(@NonNull Activity activityResumed) {
        // Stores a new session id and start time and writes settings at once, then classifies the
        // start in priority order: deep link, push, local notification, first session, otherwise
        // resume. It ends by counting the session and posting bfg_session_start.
        if (bfgAssert.isNotNull(activityResumed, "Activity instance cannot be null in sessionStart")) {
            String uuidStr = UUID.randomUUID().toString();
            bfgSettings.set("session_id", uuidStr);
            bfgSettings.set("session_starttime", bfgTimeManager.adjustedNowMs());
            bfgSettings.write();

            bfgCrashlytics.sharedInstance().setString("session_id", uuidStr);

            // Determine the origination of the session start
            Bundle pushData = null;
            boolean fromUpsightPush = false;
            boolean fromLocal = false;

            Intent activityIntent = activityResumed.getIntent();
            if (activityIntent != null) {
                pushData = activityIntent.getExtras();
                // Extras of an intent that already classified a session are skipped, so a later
                // resume of the same activity is not reported as another push open.
                if (pushData != null && shouldIgnorePushDataOnResume(activityIntent) == false) {
                    sFromBFPush = pushData.getBoolean("opened_from_push", false);
                    fromUpsightPush = pushData.getBoolean("pushMessage", false);
                    fromLocal = pushData.getBoolean("openedFromLocal", false);
                } else {
                    sFromBFPush = false;
                }
            } else {
                sFromBFPush = false;
            }

            // Determine what type of launch resulted in this session.
            String launchType = null;

            // The deep link check comes first, so an intent that is both a deep link and a push
            // counts as a deep link.
            if (shouldIgnorePushDataOnResume(activityIntent) == false && bfgUtils.isIntentFromDeepLink(activityIntent)) {
                bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
                launchType = "deep_link";
                bfgSettings.set("referrerUrl", bfgUtils.getDeepLinkUrl(activityIntent));

                // Prevent false deep link starts.
                // Will still record a new session if the app is background and resumed.
                ignorePushDataOnResume(activityIntent);
            } else if (sFromBFPush || fromUpsightPush) {
                bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_PUSH");
                launchType = "push_notification";

                // Prevent false deep link starts.
                // Will still record a new session if the app is background and resumed.
                ignorePushDataOnResume(activityIntent);

                // Get data from notification and post it
                if (sFromBFPush && pushData != null) {
                    // The payload bundle carries a tracking JSON string. Example: {"id":42} sets
                    // mPushId to 42; invalid JSON only logs and keeps the old value.
                    Bundle payload = pushData.getBundle("payload");
                    String trackingJSON = null;
                    if (payload != null) {
                        trackingJSON = payload.getString("tracking");
                    } else {
                        bfgLog.e(TAG, "Failed to read payload from notification data");
                    }
                    if (trackingJSON != null) {
                        try {
                            JSONObject json = new JSONObject(trackingJSON);
                            mPushId = String.valueOf(json.getInt("id"));
                        } catch (JSONException e) {
                            bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + trackingJSON, e);
                        }
                    } else {
                        bfgLog.e(TAG, "Failed to read tracking payload from notification data");
                    }
                    // Posted even when the payload or tracking data is missing, so observers can
                    // receive a null object.
                    NSNotification not = NSNotification.notificationWithName(
                            "BFG_OPENED_VIA_PUSH",
                            payload);
                    NSNotificationCenter.PostNotification(not, 0);
                }
            } else if (fromLocal) {
                bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LOCAL");
                launchType = "local_notification";
            } else if (mSessionCount == 0) {
                bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
                launchType = "launch";
            } else {
                bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
                launchType = "resume";
            }

            sessionStartType = launchType;
            ++mSessionCount;
            bfgLog.debug(TAG, "sessionStart execution number: " + Integer.toString(mSessionCount));

            // Default end event for the new session; the more-games and navigation paths may
            // overwrite it.
            sessionEndEvent = "FAS";

            NSNotification notBfgSessionStart = NSNotification.notificationWithName("bfg_session_start", null);
            NSNotificationCenter.defaultCenter().postNotification(notBfgSessionStart, 0);
        }
    }


    private void sessionEnd() {
        // Stores accumulated playtime, end time and duration, writes settings, reports the end and
        // lets the next session send its start event again; playtime is computed before
        // session_endtime is stored.
        bfgAppUtils.firstLaunchSessionEnded();

        // Add the time this session ran to game_playtime
        long curPlaytime = currentPlaytime();
        long endTime = bfgTimeManager.adjustedNowMs();
        bfgSettings.set("game_playtime", curPlaytime);
        bfgSettings.set("session_endtime", endTime);
        // Duration is stored in milliseconds, unlike game_playtime in seconds. Example: start
        // 1,000,000 ms and end 1,090,000 ms store 90,000.
        bfgSettings.set("session_duration", (endTime - bfgSettings.getLong("session_starttime", 0)));
        bfgSettings.write();

        bfgReporting.sharedInstance().sendSessionEnd();
        // the session start event is sent again for the next session
        mSessionStartEventAlreadySent = false;

        bfgReportingInternal.updateGDNStats();
        bfgReportingInternal.sendSDKStats();
    }


    /**
     * currentPlaytime
     * Returns the total time the user has spent playing this game
     *
     * @return seconds
     */
    @Override
    public long currentPlaytime() {
        // Adds the seconds elapsed in the current session to the stored total, with integer
        // division. Example: stored 300 s and a session started 90,500 ms ago give 300 + 90 = 390.
        long playtime = bfgSettings.getLong("game_playtime", 0);
        long now = bfgTimeManager.adjustedNowMs();
        long sessionstart = bfgSettings.getLong("session_starttime", 0);
        return ((now - sessionstart) / DateUtils.SECOND_IN_MILLIS) + playtime;
    }

    /**
     * requestStartupSettings
     * get the Startup settings from server
     *
     */
    private void requestStartupSettings() {

        // Builds a GET URL from the mts_serverdomain setting (with a built-in default) and
        // language, bundle id and app version tokens, then queues a request on bfgVolley. Parsed
        // with Gson; a response failing jsonIsValid is discarded without writing or posting, while
        // a parse exception still writes settings and posts the update. Network errors only log.
        String requestURL = bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.games-vendor.example",
                "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION");
        MockableStringRequest startupSettingsRequest = new MockableStringRequest(Request.Method.GET, requestURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            bfgLog.d(TAG, "BFG SDK - Received startup settings: " + response);
                            Gson gson = new Gson();
                            bfgStartupResponseParams responseParams = gson.fromJson(response, bfgStartupResponseParams.class);
                            if (!responseParams.jsonIsValid()) {
                                bfgLog.e(TAG, "Discarding JSON because it doesn't meet business rules: " + response);
                                return;
                            }
                            if (responseParams.getAppStoreId() != null)
                                bfgSettings.set("app_store_id", responseParams.getAppStoreId());
                            if (responseParams.getRatingUrl() != null)
                                bfgSettings.set("rating_url", responseParams.getRatingUrl());
                            // A review URL also overwrites rating_url, so it wins over the rating
                            // URL when both are present.
                            if (responseParams.getReviewUrl() != null) {
                                bfgSettings.set("rating_url", responseParams.getReviewUrl());
                                bfgSettings.set("review_url", responseParams.getReviewUrl());
                            }
                            if (responseParams.getRatingsPrompt() != null) {
                                bfgSettings.set("ratings_prompt", responseParams.getRatingsPrompt());

                                // The prompt value is read back from settings: 1 enables the
                                // ratings prompt and any other value disables it.
                                int rating_enabled = bfgSettings.getInteger("ratings_prompt", 1);

                                //Enabled
                                if (rating_enabled == 1) {
                                    bfgRating.sharedInstance().enableRatingsPrompt();
                                //Disabled
                                } else {
                                    bfgRating.sharedInstance().disableRatingsPrompt();
                                }

                            }

                            if (responseParams.getCrashAnalytics() != null) {
                                bfgSettings.set("crashanalytics", responseParams.getCrashAnalytics());
                            }

                            if (responseParams.getReportingPercentage() != null) {
                                bfgSettings.set("reportingPercentage", responseParams.getReportingPercentage());
                            }

                            List<bfgStartupNotificationParams> notificationList = responseParams.getNotifications();
                            if (notificationList != null && notificationList.size() > 0) {
                                bfgSettings.set("notification", responseParams.getNotifications());
                            }

                            // Three vendor names are recognized case-insensitively; each gets a
                            // fresh table holding only the fields present, which replaces the
                            // stored one. Entries missing a name or settings, or with an unknown
                            // name, are skipped with a log.
                            List<bfgStartupTrackingParams> vendorList = responseParams.getVendors();
                            if (vendorList != null && vendorList.size() > 0) {
                                for (bfgStartupTrackingParams vendorParams : vendorList) {
                                    String vendor = vendorParams.getVendor();
                                    if (vendor == null) {
                                        bfgLog.d(TAG, "WARNING: No vendor name for params");
                                        continue;
                                    }

                                    bfgVendorSettings vendorSettingExtractor = vendorParams.getSetting();
                                    if (vendorSettingExtractor == null) {
                                        bfgLog.d(TAG, "WARNING: no settings at all for vendor: " + vendor);
                                        continue;
                                    }

                                    if (vendor.equalsIgnoreCase("playhaven")) {
                                        Hashtable<String, Object> playhavenSettings = new Hashtable<>();
                                        if (vendorSettingExtractor.getStartDatetime() != null)
                                            playhavenSettings.put("start_datetime", vendorSettingExtractor.getStartDatetime());
                                        if (vendorSettingExtractor.getEndDatetime() != null)
                                            playhavenSettings.put("end_datetime", vendorSettingExtractor.getEndDatetime());
                                        bfgSettings.set("playhaven", playhavenSettings);
                                    } else if (vendor.equalsIgnoreCase("hasoffers")) {
                                        Hashtable<String, Object> hasOffersSettings = new Hashtable<>();
                                        if (vendorSettingExtractor.getStartDatetime() != null)
                                            hasOffersSettings.put("start_datetime", vendorSettingExtractor.getStartDatetime());
                                        if (vendorSettingExtractor.getEndDatetime() != null)
                                            hasOffersSettings.put("end_datetime", vendorSettingExtractor.getEndDatetime());
                                        bfgSettings.set("hasoffers", hasOffersSettings);
                                    } else if (vendor.equalsIgnoreCase("kontagent")) {
                                        Hashtable<String, Object> kontagentSettings = new Hashtable<>();
                                        if (vendorSettingExtractor.getStartDatetime() != null)
                                            kontagentSettings.put("start_datetime", vendorSettingExtractor.getStartDatetime());
                                        if (vendorSettingExtractor.getEndDatetime() != null)
                                            kontagentSettings.put("end_datetime", vendorSettingExtractor.getEndDatetime());
                                        if (vendorSettingExtractor.getAppVersion() != null)
                                            kontagentSettings.put("appVersion", vendorSettingExtractor.getAppVersion());
                                        if (vendorSettingExtractor.getApiKey1() != null)
                                            kontagentSettings.put("api_key1", vendorSettingExtractor.getApiKey1());
                                        if (vendorSettingExtractor.getApiKey2() != null)
                                            kontagentSettings.put("api_key2", vendorSettingExtractor.getApiKey2());
                                        bfgSettings.set("kontagent", kontagentSettings);
                                    } else {
                                        bfgLog.d(TAG, "WARNING: Unknown vendor" + vendor);
                                    }
                                }
                            }

                            // The override is always stored, then applied to the verification
                            // object for the install source; other sources only store it.
                            if (responseParams.getVModeOverride() != null) {
                                bfgSettings.set("vmode", responseParams.getVModeOverride());
                                if (bfgAppUtils.wasInstalledFromAmazon()) {
                                    bfgVerificationAmazon.sharedInstance().setVMode();
                                } else {
                                    if (bfgAppUtils.wasInstalledFromGoogle()) {
                                        bfgVerificationGoogle.sharedInstance().setVMode();
                                    }
                                }
                            }

                            // dashboard_active is the switch read by showGdnDashboard and
                            // preLoadGDN.
                            if (responseParams.getGdnEnabled() != null) {
                                bfgSettings.set("dashboard_active", responseParams.getGdnEnabled());
                            }

                        } catch (Exception ex) {
                            bfgLog.e(TAG, "onResponse: EXCEPTION", ex);
                        }

                        // Runs after both the successful path and the exception path, so partial
                        // updates before an exception are saved.
                        bfgSettings.write();

                        NSNotification not = NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
                        NSNotificationCenter.PostNotification(not, 0);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bfgLog.e(TAG, "Error connecting to startup: " + error.toString());
            }
        });

        bfgVolley.getInstance(getBaseContext()).addToRequestQueue(startupSettingsRequest);
    }

    private boolean allActivitiesStopped() {
        // Checks the recorded states of all tracked activities: only STOP and UNKNOWN, or
        // activities already removed as FINISHED, count as stopped, and a pending launch keeps the
        // result false.
        return !mActivityStates.contains(BFG_ACTIVITY_STATE_CREATE)
                && !mActivityStates.contains(BFG_ACTIVITY_STATE_START)
                && !mActivityStates.contains(BFG_ACTIVITY_STATE_RESUME)
                && !mActivityStates.contains(BFG_ACTIVITY_STATE_PAUSE)
                && !isWaitingToLaunchPendingActivity();
    }

    /**
     * Creates a receiver and registers it under the activity's toString() key; on a duplicate key
     * the new receiver is returned but not registered.
     */
    @Nullable
    private DownloadReceiver registerDownloadReceiver(@NonNull Activity activity) {
        DownloadReceiver downloadReceiver = null;
        if (!bfgAssert.isNotNull(activity, "Unable to register Download Receiver. Activity instance cannot be null")) {
            return downloadReceiver;
        }

        String activityID = activity.toString();
        IntentFilter filter = new IntentFilter("com.telvator.bfglib.bfgDownloadService.NOTIFY");
        downloadReceiver = new DownloadReceiver();

        bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Registering %s to %s", downloadReceiver.toString(), activityID));
        if (!mDownloadReceiverByActivity.containsKey(activityID)) {
            activity.registerReceiver(downloadReceiver, filter);
            mDownloadReceiverByActivity.put(activityID, downloadReceiver);
        } else {
            bfgLog.w(TAG, String.format("Attempt to add Download receiver to activity [%s] that already has a receiver [%s]", activityID, mDownloadReceiverByActivity.get(activityID).toString()));
        }
        return downloadReceiver;
    }

    @Nullable
    private DownloadReceiver unregisterDownloadReceiver(@NonNull Activity activity) {
        DownloadReceiver downloadReceiver = null;
        if (!bfgAssert.isNotNull(activity, "Unable to unregister Download Receiver. Activity instance cannot be null")) {
            return downloadReceiver;
        }

        String activityID = activity.toString();
        downloadReceiver = mDownloadReceiverByActivity.get(activityID);

        if (downloadReceiver != null) {
            try {
                bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Unregistering %s from %s", downloadReceiver.toString(), activityID));
                // The entry is removed before unregistering, so it is cleared even when
                // unregisterReceiver throws.
                mDownloadReceiverByActivity.remove(activityID);
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Unregistering a unregistered Download receiver");
            }
        } else {
            bfgLog.w(TAG, String.format(Locale.US, "Attempt to remove unregistered Download receiver from activity %s", activityID));
        }
        return downloadReceiver;
    }

    private boolean isUserPresentReceiverRegistered(@NonNull Activity activity) {
        return bfgAssert.isNotNull(activity, "Unable to determine userPresent state. Activity instance cannot be null.") ?
                mBfgUserPresentByActivity.containsKey(activity.toString()) : false;
    }

    /**
     * Registered on the parent activity while the keyguard is up; ACTION_USER_PRESENT is the
     * system broadcast sent after the user unlocks the device.
     */
    @Nullable
    private bfgUserPresentReceiver registerUserPresentReceiver(@NonNull Activity activity) {
        bfgUserPresentReceiver userPresentReceiver = null;
        if (!bfgAssert.isNotNull(activity, "Unable to register userPresent receiver. Activity instance cannot be null")) {
            return userPresentReceiver;
        }

        userPresentReceiver = new bfgUserPresentReceiver();

        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        String activityID = activity.toString();

        bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Registering %s to %s", userPresentReceiver.toString(), activityID));
        if (!mBfgUserPresentByActivity.containsKey(activityID)) {
            activity.registerReceiver(userPresentReceiver, filter);
            mBfgUserPresentByActivity.put(activityID, userPresentReceiver);
        } else {
            bfgLog.w(TAG, String.format("Attempt to add UserPresent receiver to activity [%s] that already has a receiver [%s]", activityID, mBfgUserPresentByActivity.get(activityID).toString()));
        }

        return userPresentReceiver;
    }

    @Nullable
    private bfgUserPresentReceiver unregisterUserPresentReceiver(@NonNull Activity activity) {
        bfgUserPresentReceiver userPresentReceiver = null;
        if (!bfgAssert.isNotNull(activity, "Unable to unregister userPresent receiver. Activity instance cannot be null")) {

        } else {
            String activityID = activity.toString();
            userPresentReceiver = mBfgUserPresentByActivity.get(activityID);
            if (userPresentReceiver != null) {
                try {
                    bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Unregistering %s from %s",
                            userPresentReceiver.toString(), activityID));
                    activity.unregisterReceiver(userPresentReceiver);
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Unregistering a unregistered download receiver");
                }
                // The map entry is removed after the try block, so it goes even when unregistering
                // throws.
                mBfgUserPresentByActivity.remove(activityID);
            } else {
                bfgLog.w(TAG, String.format(Locale.US, "Attempt to remove unregistered UserPresent receiver from activity %s", activityID));
            }
        }
        return userPresentReceiver;
    }

    /**
     * Reference counted. Example: two resumes open the database once and raise the count to 2; the
     * first close lowers it to 1, and the second closes the database and leaves 0.
     */
    private void openDownloadDatabase(@NonNull Activity activity) {
        if (bfgAssert.isNotNull(activity, "Unable to open download database. Activity instance cannot be null.")) {
            if (mDownloadDbOpenCount == 0) {
                if (mDownloadDb != null) {
                    bfgLog.w(TAG, "Attempt to open Download database that was unexpectedly already open");
                    mDownloadDb.close();
                }
                mDownloadDb = new bfgDownloadDb(activity.getApplicationContext());
                mDownloadDb.open();
            }
            ++mDownloadDbOpenCount;
        }
    }

    private void closeDownloadDatabase() {
        // The database is closed only when the last reference goes away; the count is lowered on
        // every call.
        if (mDownloadDbOpenCount == 1) {
            if (mDownloadDb != null) {
                mDownloadDb.close();
                mDownloadDb = null;
            } else {
                bfgLog.w(TAG, "Attempt to close download database that wasn't open");
            }
        }
        --mDownloadDbOpenCount;
    }

    void _post(@NonNull Runnable r) {
        if (bfgAssert.isNotNull(r, "Unable to post Runnable to the event handler. Null Runnable instance found.")) {
            // Uses the handler created in setup, so r runs on that thread's looper.
            mEventHandler.post(r);
        }
    }

    void _postDelayed(@NonNull Runnable r, int delayMS) {
        if (bfgAssert.isNotNull(r, "Unable to post Runnable to the event handler in _postDelayed. Null Runnable instance found.")) {
            mEventHandler.postDelayed(r, delayMS);
        }
    }

    void _postRunnable(@NonNull Runnable r) {
        if (bfgAssert.isNotNull(r, "Unable to post Runnable to the event handler in _postRunnable. Null Runnable instance found.")) {
            // runOnUiThread runs r immediately when already on the UI thread, otherwise posts it;
            // with no parent activity nothing runs.
            Activity activity = getSafeParentViewController();
            if (activity != null) {
                activity.runOnUiThread(r);
            }
        }
    }

    // Starts an asynchronous download of url into the local file filename
    // through bfgDownloadService. Returns false when offline.
    protected boolean beginDownload(@NonNull String url, @NonNull String filename, boolean resume, @NonNull String component) {
        boolean started = false;
        if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            Context context = getSafeParentViewController();
            Intent intent = new Intent(context, bfgDownloadService.class);
            intent.putExtra("url", url);
            intent.putExtra("filename", filename);
            intent.putExtra("component", component);
            // The resume flag travels as the string yes or no.
            intent.putExtra("resume", resume ? "yes" : "no");
            context.startService(intent);
            started = true;
        }
        return started;
    }

    /**
     * Null while no resumed activity holds a database reference.
     */
    public bfgDownloadDb getDownloadDb() {
        return mDownloadDb;
    }

    /**
     * Static, so it keeps no reference to a manager; it looks up the shared instance on each
     * broadcast and rechecks the action before acting.
     */
    private static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            if (sAction != null) {
                if (sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY")) {
                    bfgManagerInternal manager = (bfgManagerInternal) sharedInstance();
                    manager.checkDownloads();
                }
            }
        }
    }

    // Called when the download service broadcasts a status change.
    private void checkDownloads() {

        // Also called from _resume, since the receiver is unregistered while paused and broadcasts
        // sent in that time are not received. For each listed entry, a game component triggers
        // bfgDownload.downloadStatusChanged, and any status other than in progress removes the
        // entry, so a finished download is handled once.
        if (mDownloadDb != null) {
            ArrayList<String> asUrls = mDownloadDb.getDownloads();
            int nDownloads = asUrls.size();

            for (int i = 0; i < nDownloads; ++i) {

                String sUrl = asUrls.get(i);
                int nStatus = mDownloadDb.getDownloadStatus(sUrl);

                if (nStatus != bfgDownload.DOWNLOAD_STATUS_UNLISTED) {

                    // See if this is the game download.
                    String sComponent = mDownloadDb.getDownloadComponent(sUrl);
                    if (sComponent.equals("game")) {
                        // send a message to the download component
                        bfgDownload.downloadStatusChanged();
                    }

                    if (nStatus != bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS) {
                        // Remove database url entry
                        mDownloadDb.removeDownload(sUrl);
                    }
                }
            }
        }
    }

    /**
     * getTopMostViewController
     * <p/>
     * Returns the topmost activity from mActivityStack,
     * the tracked stack of observed activities.
     *
     * @return the top of the stack.
     */
    @Override
    @Nullable
    public Activity getTopMostViewController() {
        // The stack's last element is the activity most recently created, started or resumed;
        // pausing or stopping leaves its position unchanged.
        synchronized (mActivityStack) {
            Activity activity = null;
            int topOfStackIndex = mActivityStack.size() - 1;

            if (topOfStackIndex >= 0) {
                activity = mActivityStack.get(topOfStackIndex);
            }
            return activity;
        }
    }


    /**
     * setParentViewController
     * <p/>
     * Sets the application's main activity.
     *
     * @param parent Activity to be made the new parent
     */
    @Override
    public void setParentViewController(@NonNull Activity parent) {
        if (bfgAssert.isNotNull(parent, "Parent parameter cannot be null in setParentViewController")) {
            mRootController = parent;
        }
    }

    /**
     * No stored app_version means a fresh install: the version is recorded and first-launch
     * settings are loaded. A stored version lower than the current code is an upgrade. Example:
     * stored 41 and current 42 give bfg_upgrade_settings; an equal version keeps the first-launch
     * name.
     */
    @NonNull
    private String getSettingsFilename() {
        String settingsFileToOpen = "bfg_first_launch_settings";

        if (bfgSettings.get("app_version", null) == null) {
            // This means this is a fresh install
            if (bfgUtils.getAppVersionCode() != null) {
                bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
            }
        } else {
            if (bfgUtils.getAppVersionCode() != null)
                if (Integer.parseInt((String) bfgSettings.get("app_version")) < Integer.parseInt(bfgUtils.getAppVersionCode())) {
                    // This means this launch is an upgrade of the app
                    bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
                    settingsFileToOpen = "bfg_upgrade_settings";
                    bfgLog.debug(TAG, String.format(Locale.US, "This is an app update, loading from %s.", settingsFileToOpen));
                }
        }

        return settingsFileToOpen;
    }

    public String getPushId() {
        return mPushId;
    }

    public void notification_network_changed(@Nullable NSNotification notification) {
        if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) {
            if (checkForInternetConnection(false)) {
                bfgUtils.getAndroidStoreKey();
                // Unsubscribes only after a successful fetch attempt, so offline change
                // notifications keep it subscribed.
                NSNotificationCenter.RemoveObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            }
        }
    }

    /**
     * updateActivityStatus
     * <p/>
     * Maintains a list of Activities and their last known state as
     * a method of tracking whether the app is in the foreground or not.
     *
     * @param activity
     * @param newActivityState
     */
    void updateActivityStatus(@NonNull Activity activity, int newActivityState) {
        // return in this case instead of throwing an NSAssert
        if (!bfgAssert.isNotNull(activity, "Unable to update activity status. Activity instance cannot be null.")) {
            return;
        }

        // PAUSE and STOP only update activities already tracked, so a late callback does not add
        // an untracked activity; FINISHED removes the entry.
        synchronized(mActivityStates) {
            switch(newActivityState) {
                case BFG_ACTIVITY_STATE_UNKNOWN:
                case BFG_ACTIVITY_STATE_CREATE:
                case BFG_ACTIVITY_STATE_START:
                case BFG_ACTIVITY_STATE_RESUME:
                    mActivityStates.put(activity, newActivityState);
                    break;
                case BFG_ACTIVITY_STATE_PAUSE:
                case BFG_ACTIVITY_STATE_STOP:
                    if (mActivityStates.containsKey(activity)) {
                        mActivityStates.put(activity, newActivityState);
                    }
                    break;
                case BFG_ACTIVITY_STATE_FINISHED:
                    // Delete from list only when activity gets finished
                    mActivityStates.remove(activity);
                    break;
                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + newActivityState);
                    break;
            }
        }

        // The stack is updated after the state map, outside its lock, under the stack's own lock.
        updateActivityStack(activity, newActivityState);
    }

    /**
     * Moves an activity to the top by removing any existing entry and appending it on CREATE,
     * START, RESUME and UNKNOWN, while FINISHED only removes it. Example: stack [A, B]; A resumes,
     * is removed and appended, giving [B, A], so getTopMostViewController returns A.
     */
    private void updateActivityStack(@NonNull Activity activity, int newActivityState) {
        synchronized(mActivityStack) {
            int activityFoundIndex = -1;
            int i=0;

            for (; i<mActivityStack.size(); i++) {
                Activity activityOnStack = mActivityStack.get(i);
                if (activityOnStack == activity) {
                    activityFoundIndex = i;
                    break;
                }
            }

            switch (newActivityState) {
                case BFG_ACTIVITY_STATE_CREATE:
                case BFG_ACTIVITY_STATE_START:
                case BFG_ACTIVITY_STATE_RESUME:
                case BFG_ACTIVITY_STATE_FINISHED:
                    if (activityFoundIndex >= 0) {
                        mActivityStack.remove(activityFoundIndex);
                    }
                    break;
                case BFG_ACTIVITY_STATE_UNKNOWN:
                case BFG_ACTIVITY_STATE_PAUSE:
                case BFG_ACTIVITY_STATE_STOP:
                    break;
                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + newActivityState);
                    break;
            }

            switch (newActivityState) {
                case BFG_ACTIVITY_STATE_UNKNOWN:
                case BFG_ACTIVITY_STATE_CREATE:
                case BFG_ACTIVITY_STATE_START:
                case BFG_ACTIVITY_STATE_RESUME:
                    mActivityStack.add(activity);
                    break;
                case BFG_ACTIVITY_STATE_PAUSE:
                case BFG_ACTIVITY_STATE_STOP:
                case BFG_ACTIVITY_STATE_FINISHED:
                    break;
                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + newActivityState);
                    break;
            }
        }
    }

    /*
     * Finishes all other tracked activities of the same class as the given activity.
     */
    protected boolean removeDuplicateActivityInternal(@NonNull Activity activity) {
        // Compares exact runtime classes, so subclasses do not match; returns true when at least
        // one other instance was found, even if finishing it threw.
        boolean removedAnyPending = false;
        if (!bfgAssert.isNotNull(activity, "Unable to remove duplicate Activity. Activity instance cannot be null.")) {
            return removedAnyPending;
        }

        // Check against all tracked activities to see if another one has the same class
        Activity[] activityKeys = mActivityStates.keySet().toArray(new Activity[0]);
        for (Activity activityOnStack : activityKeys) {
            if (activityOnStack.getClass().equals(activity.getClass()) && activityOnStack != activity) {
                try {
                    bfgAppUtils.finishActivity(activityOnStack);
                } catch (Exception e) {
                    bfgLog.e(TAG, "Error while attempting to finish an orphaned activity", e);
                }

                removedAnyPending = true;
            }
        }
        return removedAnyPending;
    }


    /**
     * Reference comparison against the parent activity returned by getSafeParentViewController.
     */
    private boolean isParentViewController(Activity activity) {
        Activity parentViewController = getSafeParentViewController();
        return activity == parentViewController;
    }

    /**
     * Example: an instance of MainActivity whose hash code is 0x1a2b prints as MainActivity@1a2b.
     */
    @NonNull
    private String simpleObjectId(@Nullable Object obj) {
        return obj != null ?
                String.format(Locale.US, "%s@%s", obj.getClass().getSimpleName(), Integer.toHexString(obj.hashCode())) :
                "NULL";
    }

    public static void disableAutoKeyboardClosing(@NonNull Activity activity) {
        if (bfgAssert.isNotNull(activity, "Activity parameter cannot be null in disableAutoKeyboardClosing")) {
            if (sSharedInstance != null) {
                // Keyed by hashCode and ignored before the shared instance exists;
                // _activityFinished removes the key again.
                sSharedInstance.mNoKeyboardClosingActivityTable.put(activity.hashCode(), true);
            }
        }
    }

    private static void _hideSoftKeyboard(@NonNull Activity activity) {
        // The keyboard is hidden unless the activity opted out through disableAutoKeyboardClosing.
        if ((sSharedInstance != null) && !sSharedInstance.mNoKeyboardClosingActivityTable.containsKey(activity.hashCode())) {
            bfgKeyboardUtils.hideSoftKeyboard(activity);
        }
    }

    /**
     * Set to true before launching an activity outside the SDK; the next absorbed application
     * resume sets it back to false.
     */
    public static void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity) {
        sIsShowingNonBfgActivity = isShowingNonBfgActivity;
    }

    /**
     * The CCS button methods check their arguments for null and forward to bfgCcsManager.
     */
    @Override
    public void showCcsButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds) {
        if (bfgAssert.isNotNull(activity, "Activity parameter cannot be null in showCcsButton - 1") && bfgAssert.isNotNull(buttonBounds, "buttonBounds parameter cannot be null in showCcsButton - 1")) {
            bfgCcsManager.sharedInstance().showButton(activity, buttonBounds);
        }
    }

    @Override
    public void showCcsButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds, @Nullable String gameLocation) {
        if (bfgAssert.isNotNull(activity, "Activity parameter cannot be null in showCcsButton - 2") && bfgAssert.isNotNull(buttonBounds, "buttonBounds parameter cannot be null in showCcsButton - 2")) {
            bfgCcsManager.sharedInstance().showButton(activity, buttonBounds, gameLocation);
        }
    }

    @Override
    public void hideCcsButton(@NonNull Activity activity) {
        if (bfgAssert.isNotNull(activity, "Activity parameter cannot be null in hideCcsButton")) {
            bfgCcsManager.sharedInstance().hideButton(activity);
        }
    }

    @Override
    public boolean isShowingCcsButton() {
        return bfgCcsManager.sharedInstance().isShowing();
    }

    @Override
    @NonNull
    public bfgRect createCcsButtonBounds(@NonNull Activity activity, float widthPercent, @NonNull bfgAnchorLocation horizontalAnchor, @NonNull bfgAnchorLocation verticalAnchor) {
        return bfgCcsManager.createCcsButtonBounds(activity, widthPercent, horizontalAnchor, verticalAnchor);
    }

    /**
     * willShowPolicies marks consent as required and suppresses placements; onPoliciesCompleted
     * lifts the suppression only if consent was pending, then clears the flag.
     */
    private static bfgPolicyListener sPolicyListener = new bfgPolicyListener() {
        @Override
        public void willShowPolicies() {
            bfgLog.debug(TAG, "GDPR - willShowPolicies called");
            bfgManagerInternal manager = (bfgManagerInternal) sharedInstance();
            manager.setRequiresGdprConsent(true);
            bfgPlacements.sharedInstance().setSuppressPlacement(true);
        }

        @Override
        public void onPoliciesCompleted() {
            bfgLog.debug(TAG, "GDPR - onPoliciesCompleted called");
            bfgManagerInternal manager = (bfgManagerInternal) sharedInstance();
            if (manager.mRequiresGdprConsent == true) {
                bfgPlacements.sharedInstance().setSuppressPlacement(false);
            }
            manager.setRequiresGdprConsent(false);
        }
    };

    private void setRequiresGdprConsent(boolean requiresGdprConsent) {
        mRequiresGdprConsent = requiresGdprConsent;
    }

    private boolean isShowingNonBfgActivity() {
        return sIsShowingNonBfgActivity;
    }

    /**
     * Synchronized check-and-add, so concurrent callers with the same key see true exactly once.
     * Example: the first isColdStart(ONETIME_GDN_SHOWN) returns true and every later call returns
     * false.
     */
    @Override
    public synchronized boolean isColdStart(@NonNull String oneTimeEventName) {
        if (mOneTimeEventsUsed.contains(oneTimeEventName)) {
            return false;
        }
        mOneTimeEventsUsed.add(oneTimeEventName);
        return true;
    }

    // holds the class names of activities that have been started but not yet created
    private void addPendingActivityLaunch(String activityClassName) {
        synchronized (sActivitiesWaitingToLaunch) {
            sActivitiesWaitingToLaunch.put(activityClassName, null);
        }
    }

    /**
     * Keyed by class name: pending launches of the same class share one entry, and creating either
     * activity clears it.
     */
    private void removePendingActivityLaunch(Activity activity) {
        synchronized (sActivitiesWaitingToLaunch) {
            sActivitiesWaitingToLaunch.remove(activity.getClass().getName());
        }
    }

    /**
     * Read without the lock; any pending entry keeps the app counted as in the foreground.
     */
    private boolean isWaitingToLaunchPendingActivity() {
        return !sActivitiesWaitingToLaunch.isEmpty();
    }

}
