/*
 * Runs the consent-policy check as a singleton. It fetches policy configs from the consent service
 * or from a bundled sample resource, decides whether dialogs must appear, and launches a dialog
 * host activity to show them. Control runs from checkIfConsentRequired to fetchGdprConfig, then to
 * sendRequest or loadSamplePolicies, then to onSuccess or onFailed, and ends in showGdprDialogs or
 * in onPoliciesCompleted. The dialog host reports shown, accepted, declined and completed events
 * back through notifications, which feed bfgGdprPolicyHelper's persisted state. The static flags
 * and listener lists let listeners that register late, or re-register after removal, still learn
 * the current state. initialize must run first: getInstance blocks until it opens the gateway.
 */
package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgOnCompleteListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements bfgOnCompleteListener so the manager receives its own fetch results: fetchGdprConfig
 * is handed `this`, and both the network and sample paths end in onSuccess or onFailed here.
 */
public class bfgGdprManager implements bfgOnCompleteListener<JSONArray> {
    private static final String TAG = bfgGdprManager.class.getSimpleName();

    // States
    private static final int COMPLETED = 0;
    /**
     * Values for mCurrentPhase. FETCHING is set when a fetch starts and DISPLAYING when the dialog
     * host is launched; every result path resets the phase to COMPLETED. A new check on session
     * start only begins while COMPLETED.
     */
    private static final int FETCHING = 1;
    private static final int DISPLAYING = 2;

    // Errors
    private static final String  BFG_GDPR_ERROR_EVENT_KEY = "policyError";
    /**
     * Failure details passed to onFailed are a two-element JSONArray of [type, code]: first
     * NETWORK_ERROR or SERVICE_ERROR, then one of the ERROR_CODE values below. onFailed reads them
     * back by index 0 and 1.
     */
    private static final int NETWORK_ERROR = 1;
    private static final int SERVICE_ERROR = 2;
    /**
     * Codes sent to reporting through logError, except ERROR_CODE_NO_INTERNET and
     * ERROR_CODE_TIMEOUT, which logError only writes to the debug log.
     */
    private static final int ERROR_CODE_UNKNOWN = 100;
    private static final int ERROR_CODE_SERVICE = 101;
    private static final int ERROR_CODE_NO_INTERNET = 102;
    private static final int ERROR_CODE_TIMEOUT = 103;
    private static final int ERROR_CODE_INVALID_JSON = 104;
    private static final int ERROR_CODE_INVALID_JSON_OBJECT = 105;
    private static final int ERROR_CODE_FAILED_REQUIREMENTS = 106;
    private static final int ERROR_CODE_NO_PHASE_2 = 200;

    // GDPR network request settings
    private static final int POLICY_FETCH_TIMEOUT_MS = 2000;
    /**
     * With zero Volley retries and a multiplier of 1, each send is a single 2000 ms attempt.
     * Resends after HTTP 500 are counted separately through the request tag (see fetchGdprConfig).
     */
    private static final int POLICY_FETCH_RETRY_COUNT = 0;
    private static final int POLICY_FETCH_MULTIPLIER = 1;

    // Settings keys
    private static final String ONETIME_SHOW_GDPR = "onetimeShowGdpr";

    /**
     * Looked up by name at runtime with getIdentifier in loadSamplePolicies, so the raw resource
     * must exist in the app package when sample policies are enabled.
     */
    private static final String SAMPLE_POLICIES_RESOURCE_TYPE = "raw";
    private static final String SAMPLE_POLICIES_RESOURCE_NAME = "sample_policies";

    // one progress timeout.
    private static final int PROGRESS_TIMEOUT_MS = 10000;

    private static final String GDPR_OVERRIDE_SETTINGS_PATH_KEY = "gdpr_path";

    private static final String UNKNOWN_LOCALE_VALUE = "unknown";

    // Max number of retries for a 500 status.
    public static final int RETRIES_FOR_500_STATUS = 3;

    private static final boolean DEBUG_MODE = false;

    // Singleton
    private static bfgGdprManager sInstance = null;

    // Listener support
    private static volatile Object sPolicyListenerLock = new Object();
    /**
     * A concurrent queue, but contains-then-add, removal and the notification loops also hold
     * sPolicyListenerLock. That keeps a listener from being added while a notification pass is
     * iterating.
     */
    private static ConcurrentLinkedQueue<bfgPolicyListener> sPolicyListeners = new ConcurrentLinkedQueue<>();
    /**
     * These two static flags form the state replayed to listeners. onWillShowPolicies sets the
     * first, onPoliciesCompleted sets the second and clears the first, and addPolicyListener only
     * replays when the two differ.
     */
    private static boolean sWillShowOrShowingPolicies = false;
    private static boolean sPoliciesCompleted = false;

    /**
     * Simple wrapper for id/boolean pair within ArrayList
     * Only for use in sUnregisteredListeners
     */
    private static class ListenerPair {
        /**
         * Holds the listener's toString() result. Removed listeners are tracked by this string,
         * not by reference.
         */
        public String id;
        /**
         * Set to true when the policy state changes while the listener is unregistered, so
         * re-registering replays the current state to it.
         */
        public boolean notifyOnRegister;

        public ListenerPair(String theId, boolean notify) {
            id = theId;
            notifyOnRegister = notify;
        }

        /**
         * Compares id only, so indexOf and contains on sUnregisteredPolicyListeners find an entry
         * by listener string whatever its notifyOnRegister value.
         */
        public boolean equals(Object other) {
            boolean result = false;

            if (other != null && other instanceof ListenerPair) {
                final ListenerPair otherPair = (ListenerPair) other;
                result = id.equals(otherPair.id);
            }

            return result;
        }
    }

    // Used to instantly send policy event notifications to listeners upon their re-registration
    private static volatile ArrayList<ListenerPair> sUnregisteredPolicyListeners = new ArrayList<>();

    private int mCurrentPhase;
    private Context mContext;
    /**
     * True from the start of a check until onSuccess or onFailed runs, or until sendRequest finds
     * no connection. While it is true, repeat checks only re-show progress.
     */
    private boolean mInFlight;
    /**
     * Progress deadline started by showProgress. closeDialog, showGdprDialogs and
     * onDialogHostDestroyed cancel it.
     */
    private Timer mShowProgressExpirationTimer;
    private bfgGdprConfig mDialogConfigs;
    /**
     * Policies from the latest successful fetch that bfgGdprPolicyHelper reports as not yet
     * completed. These are what gets shown.
     */
    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mOutstandingPolicies;
    /**
     * Kept so the error listener can resend the same request on HTTP 500. Cleared once a final
     * success or failure is delivered.
     */
    private bfgGdprRequest mOutstandingConfigFetchRequest;
    /**
     * True from startDialogHost until closeDialog or onDialogHostDestroyed. While it is set,
     * policies are pushed to the open host by notification instead of launching a new one.
     */
    private boolean mIsShowing;
    private boolean mShouldIgnoreNextSessionStart;
    /**
     * Set when initialize has already started a check, so the next session-start notification is
     * skipped once. It also lets addPolicyListener notify before any activity has resumed.
     */
    private boolean mSkipColdStartFetch = false;

    /**
     * initialize opens this gateway as its last step. getInstance waits on it, so callers on other
     * threads block until setup has finished.
     */
    private static Gateway sGateway = new Gateway(TAG);

    @NonNull
    public static bfgGdprManager getInstance() {
        // sInstance is assigned inside initialize before the gateway opens, so after this wait it
        // has been set by that call.
        sGateway.waitUntilOpen();
        if (sInstance == null) {
            throw new NullPointerException("Attempt to use singleton that has not been initialized");
        }

        return sInstance;
    }

    // Use this method to determine whether the GDPR consent dialog needs to be shown.
    public boolean isConsentRequired() {
        // A debug disable overrides a stored consent-required flag, so this returns false whenever
        // policies are disabled in debug.
        boolean disabled = bfgGdprPolicyHelper.isDisabledInDebug();
        boolean required = bfgGdprPolicyHelper.isConsentRequired();
        return !disabled && required;
    }

    private bfgGdprManager() {
        // The flags are static and outlive any instance, so a new manager starts from a clean
        // state before initialize seeds them from settings.
        sWillShowOrShowingPolicies = false;
        sPoliciesCompleted = false;
        this.mShouldIgnoreNextSessionStart = true;
    }

    public static void initialize(@NonNull Context context) {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // A repeat call returns here and keeps the first context and observers.
        if (sInstance != null) {
            bfgLog.w(TAG, "STARTUP: initialize skipped - non-null instance");
            return;
        }

        final bfgGdprManager instance = new bfgGdprManager();

        sInstance = instance;
        // Helper settings are loaded before the consent flags below are read from them.
        bfgGdprPolicyHelper.loadSettings();
        loadOverrides();
        instance.oneTimePolicyCheckForUpgrade();
        instance.mContext = context;
        instance.setCurrentPhase(COMPLETED);

        // Each observer names the public method called for its notification, so the on_* method
        // names must stay as they are.
        NSNotificationCenter.defaultCenter().addObserver(instance, "on_policy_shown", "gdpr_policy_shown", null);
        NSNotificationCenter.defaultCenter().addObserver(instance, "on_policy_accepted", "gdpr_policy_accepted", null);
        NSNotificationCenter.defaultCenter().addObserver(instance, "on_policy_declined", "gdpr_policy_declined", null);
        NSNotificationCenter.defaultCenter().addObserver(instance, "on_policies_completed", "gdpr_policies_completed", null);
        NSNotificationCenter.defaultCenter().addObserver(instance, "on_warm_or_cold_start", "bfg_session_start", null);

        // Seeded from persisted state. Consent is required from an earlier session and not
        // disabled in debug only when willShow is true and completed is false; in that case the
        // check starts now, and mSkipColdStartFetch keeps the following session start from
        // starting a second one.
        sWillShowOrShowingPolicies = bfgGdprPolicyHelper.isConsentRequired();
        sPoliciesCompleted = bfgGdprPolicyHelper.isDisabledInDebug();

        if (sWillShowOrShowingPolicies && !sPoliciesCompleted) {
            sInstance.mSkipColdStartFetch = true;
            sInstance.checkIfConsentRequired(context);
        }

        bfgLog.debug(TAG, "initialize completed");
        // Opened last so getInstance callers and addPolicyListener's isOpen check only see a fully
        // set-up instance.
        sGateway.open();
    }

    public void on_policy_shown(@NonNull final NSNotification notification) {
        // The notification object is the policy id string. A policy is only re-marked as shown
        // when its id differs from the last one recorded.
        final String policyId = (String) notification.getObject();
        String lastId = bfgGdprPolicyHelper.getLastShownPolicyId();

        if (lastId == null || !lastId.equals(policyId)) {
            bfgGdprPolicyHelper.markPolicyAsShown(policyId);
        }
    }

    public void on_policy_accepted(@NonNull final NSNotification notification) {
        try {
            // Expects a Bundle with a "policy_id" string and a serializable "controls" list. A
            // wrong object type raises ClassCastException, which is logged and reported as
            // ERROR_CODE_UNKNOWN. Accept allows null controls, unlike decline.
            Bundle bundle = (Bundle) notification.getObject();
            String policyId = bundle.getString("policy_id");

            if (policyId == null) {
                bfgLog.e(TAG, "Unexpected null policy ID - aborting policy accept");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in accepted notification");
            } else {
                ArrayList<String> controls = (ArrayList<String>) bundle.getSerializable("controls");
                bfgLog.debug(TAG, "on_policy_accepted called for policy " + policyId);
                bfgGdprPolicyHelper.markPolicyAsAccepted(policyId, controls);
            }
        } catch (ClassCastException ex) {
            bfgLog.e(TAG, "Unexpected value type - aborting policy accept");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for accepted notification");
        }
    }

    public void on_policy_declined(@NonNull final NSNotification notification) {
        try {
            Bundle bundle = (Bundle) notification.getObject();
            String policyId = bundle.getString("policy_id");
            ArrayList<String> controls = (ArrayList<String>) bundle.getSerializable("controls");

            // Decline needs both the id and the controls list; if either is missing, nothing is
            // recorded.
            if (policyId == null || controls == null) {
                bfgLog.e(TAG, "Unexpected null - aborting policy decline");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in declined notification");
            } else {
                bfgLog.debug(TAG, "on_policy_declined called for policy " + policyId);
                bfgGdprPolicyHelper.markPolicyAsDeclined(policyId, controls);
            }
        } catch (ClassCastException ex) {
            bfgLog.e(TAG, "Unexpected value type - aborting policy decline");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for declined notification");
        }
    }

    public void on_policies_completed(@NonNull final NSNotification notification) {
        // Completion reported by the dialogs counts as normal, not an error.
        onPoliciesCompleted(false);
    }

    public void on_warm_or_cold_start(@NonNull NSNotification notification) {
        // Swallows exactly one session-start notification after initialize began a check, then
        // clears the flag so later starts check again.
        if (mSkipColdStartFetch) {
            bfgLog.debug(TAG, "Not fetching on cold-start notification - first fetch initiated during initialization");
            mSkipColdStartFetch = false;
        } else {
            // Only start a new check when the previous one has completed
            if (isComplete() && bfgManager.activitiesStateResumed()) {
                checkIfConsentRequired(mContext);
            }
        }
    }

    private void checkIfConsentRequired(@NonNull final Context context) {
        // Branch order matters. Debug-disabled completes with no fetch. Offline goes through
        // handleError, which completes with an error. An in-flight check only brings back
        // progress. Otherwise a new fetch starts.
        if (bfgGdprPolicyHelper.isDisabledInDebug()) {
            bfgLog.debug(TAG, "Policies have been disabled in debug");
            notifyAndComplete(false);
        } else if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            final String title = mContext.getString(R.string.network_error_title);
            final String message = mContext.getString(R.string.network_error_message);
            this.handleError(title, message);
        } else if (this.mInFlight) {
            bfgLog.debug(TAG, "Ignoring consent check request - already in-flight");
            // Brings the progress host back when consent is still needed but the host has closed,
            // for example after onDialogHostDestroyed.
            if (bfgGdprPolicyHelper.isConsentRequired() && !mIsShowing) {
                this.showProgress();
            }
        } else {
            this.mInFlight = true;
            this.mContext = context;

            // The stored flag decides what listeners hear now. If consent is required, they get
            // willShowPolicies; otherwise they get onPoliciesCompleted at once. The fetch below
            // runs in both cases, so new policies found in the background are saved for the next
            // check.
            final boolean consentRequired = bfgGdprPolicyHelper.isConsentRequired();
            
            if (consentRequired) {
                bfgLog.debug(TAG, "Will show policies - consent required");
                synchronized (sUnregisteredPolicyListeners) {
                    // Listeners removed before this check started hold stale state. Dropping them
                    // means they are treated as new listeners when they register again.
                    sUnregisteredPolicyListeners.clear();
                }

                onWillShowPolicies();
            } else {
                bfgLog.debug(TAG, "Won't show policies - consent not required");
                notifyAndComplete(false);
            }

            // notifyAndComplete above sets COMPLETED, but fetchGdprConfig then sets FETCHING, so
            // the phase reflects the running fetch.
            fetchGdprConfig(context, this);
        }
    }

    //flag that indicates whether the policy will be shown or is being shown if true.
    public boolean isShowing() {
        // Reports the static will-show flag, not mIsShowing. It turns true before the host opens
        // and false when policies complete.
        return sWillShowOrShowingPolicies;
    }

    public static void addPolicyListener(@NonNull bfgPolicyListener listener) {
        if (listener == null) {
            bfgLog.e(TAG, "Unable to add policy listener. Listener instance cannot be null");
        } else {
            synchronized (sPolicyListenerLock) {
                // Only add to queue if not already contained
                if (!sPolicyListeners.contains(listener)) {
                    sPolicyListeners.add(listener);

                    // raisePolicyEvent will properly notify the new listener of active/completed state
                    if (sGateway.isOpen()) {
                        int unregisteredIndex;

                        // Check unregistering listeners list for a match
                        synchronized (sUnregisteredPolicyListeners) {
                            // A match means this listener was removed earlier. Its state is
                            // replayed only if something changed while it was away
                            // (notifyOnRegister). The entry is then dropped either way.
                            ListenerPair key = new ListenerPair(listener.toString(), false);
                            unregisteredIndex = sUnregisteredPolicyListeners.indexOf(key);
                            if (unregisteredIndex != -1) {
                                ListenerPair oldListener = sUnregisteredPolicyListeners.get(unregisteredIndex);

                                if (oldListener.notifyOnRegister) {
                                    // Replays only while an activity is resumed or initialize's
                                    // own check is pending. Otherwise the listener waits for the
                                    // next live event.
                                    if (sInstance != null && (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch)) {
                                        sInstance.raisePolicyEvent(listener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                                    } else {
                                        bfgLog.e(TAG, "Unable to notify new listener - GDPR manager not initialized");
                                    }
                                }

                                sUnregisteredPolicyListeners.remove(unregisteredIndex);
                            }
                        }

                        // A listener never seen before gets the current state only when exactly
                        // one flag is true. willShow true and completed false gives
                        // willShowPolicies; the reverse gives onPoliciesCompleted; equal flags
                        // send nothing.
                        if (unregisteredIndex == -1 && sInstance != null && sWillShowOrShowingPolicies != sPoliciesCompleted) {
                            // Registering listener was not in unregistering queue and active state differs from completed state
                            if (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch) {
                                sInstance.raisePolicyEvent(listener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void removePolicyListener(@NonNull bfgPolicyListener listener) {
        if (listener != null) {
            synchronized(sPolicyListenerLock) {
                sPolicyListeners.remove(listener);
            }

            // Capture unregistering listener - used to ensure late listeners get the most current policy state
            synchronized (sUnregisteredPolicyListeners) {
                // Recorded with notifyOnRegister false. An existing entry is kept as it is, so a
                // pending replay is not lost by a second removal.
                ListenerPair unregListener = new ListenerPair(listener.toString(), false);

                if (!sUnregisteredPolicyListeners.contains(unregListener)) {
                    sUnregisteredPolicyListeners.add(unregListener);
                }
            }
        } else {
            bfgLog.w(TAG, "Attempt to remove null policy listener");
        }
    }

    private void closeDialog() {
        // Only acts in FETCHING or DISPLAYING, which is why onPoliciesCompleted calls this before
        // resetting the phase.
        if (isDisplaying() || isFetching()) {
            bfgLog.debug(TAG, "closing dialog");

            if (mShowProgressExpirationTimer != null) {
                mShowProgressExpirationTimer.cancel();
            }

            // The finish request is saved as well as posted, so it can still be read through
            // bfgSettings after the notification. startDialogHost resets it to false.
            bfgSettings.set("gdpr_finish_dialog", true);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_finish_dialog", null), 0);

            mIsShowing = false;
        } else {
            bfgLog.debug(TAG, "not closing dialog - not showing");
        }
    }

    // Called right before we host policy dialogs in a new activity. This method will then notify
    // interested listeners that the policies will be on-screen soon. If the policy dialog is on
    // the screen, we shouldn't start showing it again.
    private void onWillShowPolicies() {
        bfgLog.debug(TAG, "onWillShowPolicies called - " + sWillShowOrShowingPolicies);

        // If the host is already open, listeners are not told again and no second host starts, but
        // the flag below is still set.
        if (!mIsShowing) {
            bfgGdprPolicyHelper.setConsentRequired(true);
            // showProgress launches the host and starts the 10-second deadline that ends the check
            // through handleError if nothing arrives.
            this.showProgress();

            // Listener callbacks run on the UI thread while holding the listener lock. A listener
            // that calls add or removePolicyListener from a callback on that thread re-enters the
            // same monitor.
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (sPolicyListenerLock) {
                        Iterator<bfgPolicyListener> iter = sPolicyListeners.iterator();

                        while (iter.hasNext()) {
                            bfgPolicyListener listener = iter.next();
                            raisePolicyEvent(listener, true, false);
                        }
                    }
                }
            });
        }

        // Let unregistering listeners know policies are being shown
        sWillShowOrShowingPolicies = true;

        // Marks every removed listener so re-registering replays willShowPolicies to it.
        synchronized (sUnregisteredPolicyListeners) {
            Iterator<ListenerPair> iter = sUnregisteredPolicyListeners.iterator();

            while (iter.hasNext()) {
                iter.next().notifyOnRegister = true;
            }
        }
    }

    private void onPoliciesCompleted(boolean causedByError ) {
        bfgLog.debug(TAG, "onPoliciesCompleted called" + (causedByError ? " - caused by error" : "" ));

        // closeDialog only acts while the phase is FETCHING or DISPLAYING, so it must run before
        // setCurrentPhase(COMPLETED) below. Swapping the two would leave the dialog host open and
        // the progress timer running. Whether policies were showing is kept for the listeners
        // that unregistered meanwhile, as the flag is cleared here.
        final boolean wasShowingPolicies = sWillShowOrShowingPolicies;
        sPoliciesCompleted = true;
        this.closeDialog();
        sWillShowOrShowingPolicies = false;
        this.setCurrentPhase(COMPLETED);

        // Since we've completed, mark consent not required.
        bfgGdprPolicyHelper.setConsentRequired(false);

        // Notify listeners on the UI thread while holding the listener lock
        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(sPolicyListenerLock) {
                    Iterator<bfgPolicyListener> iter = sPolicyListeners.iterator();

                    while (iter.hasNext()) {
                        bfgPolicyListener listener = iter.next();
                        // Sends only the completion event; raisePolicyEvent skips willShowPolicies
                        // when its second argument is false.
                        raisePolicyEvent(listener, false, true);
                    }
                }
            }
        });

        // Removed listeners are only marked for replay when the state actually moved from showing
        // to completed.
        if (wasShowingPolicies) {
            // Let unregistering listeners know policies have completed
            synchronized (sUnregisteredPolicyListeners) {
                Iterator<ListenerPair> iter = sUnregisteredPolicyListeners.iterator();

                while (iter.hasNext()) {
                    iter.next().notifyOnRegister = true;
                }
            }
        }
    }

    /**
     * Both events can fire in one call, in the order willShowPolicies then onPoliciesCompleted.
     * Exceptions from a listener are caught and logged, so one faulty listener does not stop the
     * loop over the others.
     */
    private void raisePolicyEvent(bfgPolicyListener listener,
                                  boolean raiseWillShowPolicies,
                                  boolean raisePoliciesCompleted)  {
        if (listener != null) {
            try {
                if (raiseWillShowPolicies) {
                    listener.willShowPolicies();
                }

                if (raisePoliciesCompleted) {
                    listener.onPoliciesCompleted();
                }
            } catch(Exception ex) {
                bfgLog.e(TAG, "Error raising willShowPolicies or onPoliciesCompletedevent", ex);
            }
        }
    }

    private void onPoliciesDownloaded() {
        // With policies already announced, they are shown now. Otherwise they are left outstanding
        // and the phase returns to COMPLETED.
        if (sWillShowOrShowingPolicies) {
            this.showGdprDialogs(mOutstandingPolicies);
        } else {
            this.setCurrentPhase(COMPLETED);
            bfgLog.debug(TAG, "New policies found - will show next play session");
        }
        // Set in both branches, so the next check treats consent as required and announces the
        // policies.
        bfgGdprPolicyHelper.setConsentRequired(true);
    }

    @Override
    public void onSuccess(JSONArray response) {
        // Cleared first so every path below, including failures, leaves the manager ready for the
        // next check.
        this.mInFlight = false;

        // A null body becomes [SERVICE_ERROR, ERROR_CODE_INVALID_JSON_OBJECT] and goes through the
        // same path as any other failure.
        if (response == null) {
            JSONArray errorDetails = new JSONArray();
            errorDetails.put(SERVICE_ERROR);
            errorDetails.put(ERROR_CODE_INVALID_JSON_OBJECT);
            this.onFailed("Server error - Empty server response", errorDetails);
        } else {
            this.mDialogConfigs = new bfgGdprConfig();
            // The parse result is a code. RESULT_FAILED_REQUIREMENTS is reported with
            // ERROR_CODE_FAILED_REQUIREMENTS, naming a duplicate id if one exists; any other
            // non-success code is reported as ERROR_CODE_INVALID_JSON_OBJECT.
            int configProcessResult = this.mDialogConfigs.setValuesFromJson(response);

            if (configProcessResult != bfgGdprConfig.RESULT_SUCCESS) {
                JSONArray errorDetails = new JSONArray();
                errorDetails.put(SERVICE_ERROR);

                if (configProcessResult == bfgGdprConfig.RESULT_FAILED_REQUIREMENTS) {
                    errorDetails.put(ERROR_CODE_FAILED_REQUIREMENTS);

                    // If there was an ID collision let that get raised.
                    final String duplicatePolicyId = this.mDialogConfigs.getDuplicatePolicyId(true);

                    if (!TextUtils.isEmpty(duplicatePolicyId)) {
                        this.onFailed(String.format("Server error - Multiple copies of %s in payload", duplicatePolicyId), errorDetails);
                    } else {
                        this.onFailed("Server error - Policies failed requirements", errorDetails);
                    }
                } else {
                    errorDetails.put(ERROR_CODE_INVALID_JSON_OBJECT);
                    this.onFailed("Server error - JSON array payload contained unexpected elements", errorDetails);
                }
            } else {
                mOutstandingPolicies = bfgGdprPolicyHelper.getUncompletedPolicyList(this.mDialogConfigs.getPolicyConfigs());

                // Runs only on the first successful fetch for this install, because the flag is
                // set straight after.
                if (!havePoliciesEverBeenFetched()) {                        // If there are no policies or no optional policies then auto opt in
                    if (response.length() == 0 || !bfgGdprPolicyHelper.hasOptionalPolicies(this.mDialogConfigs.getPolicyConfigs())) {
                        autoOptInToPolicies();
                    }

                    setPoliciesHaveBeenFetchedSuccessfully();
                }

                // With nothing outstanding, the host is closed and the phase completed. Listeners
                // are only told when this check had announced policies.
                if (!mOutstandingPolicies.isEmpty()) {
                    onPoliciesDownloaded();
                } else {
                    sPoliciesCompleted = true;
                    this.closeDialog();
                    this.setCurrentPhase(COMPLETED);

                    if (sWillShowOrShowingPolicies) {
                        sPoliciesCompleted = true;
                        notifyAndComplete(false);
                    }
                }
            }
        }
    }

    @Override
    public void onFailed(@Nullable String errorMessage, @NonNull JSONArray errorInfo) {
        mInFlight = false;

        // Setting the flag even on failure also stops oneTimePolicyCheckForUpgrade from opting the
        // player in on later launches.
        if (!havePoliciesEverBeenFetched()) {
            // Treat the first fetch attempt as done, even though it failed
            setPoliciesHaveBeenFetchedSuccessfully();
        }

        try {
            // Reads [type, code]. A missing or non-numeric element throws JSONException, handled
            // below by opting in and completing with an error.
            int errorType = errorInfo.getInt(0);
            int originalCode = errorInfo.getInt(1);

            logError(originalCode, errorMessage);

            // Only a timeout ([1, 103], from a Volley TimeoutError with no response) takes this
            // path. If consent is required, handleError opts in and completes with an error;
            // otherwise the check ends quietly.
            if (errorType == NETWORK_ERROR && originalCode == ERROR_CODE_TIMEOUT) {
                bfgLog.e(TAG, "Unable to fetch policies - network error / request timeout");

                if (bfgGdprPolicyHelper.isConsentRequired()) {
                    handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                } else {
                    setCurrentPhase(COMPLETED);
                }
            } else {
                if (errorType == SERVICE_ERROR) {
                    bfgLog.e(TAG, "Unable to fetch policies - service error");
                } else {
                    bfgLog.e(TAG, "Unable to fetch policies - network error");
                }

                // Every other failure opts the player in, unless some control was declined before.
                // For example, a final HTTP 500 arrives as [2, 101] and ends here.
                autoOptInToPolicies();

                // Uses the instance check, so a debug disable also suppresses the listener
                // notification.
                if (this.isConsentRequired()) {
                    notifyAndComplete(true);
                } else {
                    bfgLog.debug(TAG, "Not notifying listeners of failed fetch - consent not required");
                    setCurrentPhase(COMPLETED);
                }
            }
        } catch(JSONException ex) {
            bfgLog.e(TAG, "Unable to parse status code - service error");
            logError(ERROR_CODE_UNKNOWN, "Unable to parse network error response");
            autoOptInToPolicies();
            notifyAndComplete(true);
        }
    }

    private void notifyAndComplete(boolean causedByError) {
        this.onPoliciesCompleted(causedByError);
        this.setCurrentPhase(COMPLETED);
    }

    private void fetchGdprConfig(@NonNull final Context context, @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener) {
        // Set before either branch, so isComplete stays false until a result handler resets the
        // phase, and session starts cannot begin a second check meanwhile.
        this.setCurrentPhase( FETCHING);

        if (bfgGdprPolicyHelper.useSamplePolicies()) {
            loadSamplePolicies(context, onCompleteListener);
        } else {
            // Falls back to the resource configuration's locale, and empty parts become "unknown".
            // For example, a locale with language "en" and no country gives language "en" and
            // region "unknown".
            Locale myLocale = Locale.getDefault();

            // if Locale.getDefault() returned null use the following instead.
            if (myLocale == null) {
                myLocale = context.getResources().getConfiguration().locale;
            }

            String region = UNKNOWN_LOCALE_VALUE;
            String language = UNKNOWN_LOCALE_VALUE;

            if (myLocale != null) {
                region = myLocale.getCountry();
                if (TextUtils.isEmpty(region)) {
                    region = UNKNOWN_LOCALE_VALUE;
                }
                language = myLocale.getLanguage();
                if (TextUtils.isEmpty(language)) {
                    language = UNKNOWN_LOCALE_VALUE;
                }
            }

            // Only VAR_REGION and VAR_LANGUAGE are filled in here. The rest of the template is
            // passed to bfgUtils.standardizeGetURL together with the "gdpr_serverdomain" settings
            // key and a default server.
            String baseGdprConfigUrl = "VAR_SERVER/consent-service/mobile/v2/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";

            baseGdprConfigUrl = baseGdprConfigUrl.replace("VAR_REGION", region);
            baseGdprConfigUrl = baseGdprConfigUrl.replace("VAR_LANGUAGE", language);
            baseGdprConfigUrl = baseGdprConfigUrl.replace("VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));

            final String defaultServer = "https://policy.example";
            final String gdprServerAddress = bfgUtils.standardizeGetURL("gdpr_serverdomain", defaultServer, baseGdprConfigUrl);

            // Success
            final bfgGdprRequest request = new bfgGdprRequest(gdprServerAddress, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(final JSONArray response) {
                    // Cleared on success. The result is then delivered on the UI thread, as is the
                    // error path's result.
                    mOutstandingConfigFetchRequest = null;

                    bfgUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCompleteListener.onSuccess(response);
                        }
                    });
                }

            }, new GdprConfigFetchErrorListener(onCompleteListener));

            // The tag holds the remaining HTTP 500 resends. Starting at 3, the error listener
            // counts 2, 1, 0 across resends, so up to four attempts are made before failing.
            request.setTag(new Integer(RETRIES_FOR_500_STATUS));

            // Set a short network timeout as we will handle the failed download gracefully by
            // auto-accepting policies and attempting to retry on the next request
            request.setRetryPolicy(new DefaultRetryPolicy(
                    POLICY_FETCH_TIMEOUT_MS,
                    POLICY_FETCH_RETRY_COUNT,
                    POLICY_FETCH_MULTIPLIER)
            );

            // Stored so GdprConfigFetchErrorListener can find and resend this exact request.
            mOutstandingConfigFetchRequest = request;

            sendRequest(request);
        }
    }

    private void sendRequest(@NonNull bfgGdprRequest theRequest) {
        bfgVolley volley = bfgVolley.getInstance(bfgManager.getBaseContext());

        // Connectivity is checked again at send time, which also covers resends after HTTP 500.
        if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            bfgLog.debug(TAG, "Making real network policy request");
            volley.addToRequestQueue(theRequest);
        } else {
            // No request is queued, so in-flight is cleared here because neither result callback
            // will run.
            this.mInFlight = false;

            // Offline while policies are announced: handleError opts in and completes with an
            // error. The connectivity observer then starts a fresh check once a connection
            // returns.
            if (sWillShowOrShowingPolicies) {
                handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));

                bfgLog.e(TAG, "Unable to fetch policies - no internet");

                // Re-try on next connectivity change event
                NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            } else {
                bfgLog.debug(TAG, "Offline but not showing error - player does not need to accept a policy this time");
                setCurrentPhase(COMPLETED);
            }
        }
    }

    public void notification_network_changed(NSNotification notification) {
        // The observer is removed on the first change that finds a connection, so each offline
        // period leads to at most one retry.
        if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);

            // Re-try once connectivity is found
            checkIfConsentRequired(mContext);
        }
    }

    // Loads the bundled sample policies on a background thread
    private void loadSamplePolicies(@NonNull final Context context, @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener) {
        // Runs on a background thread. Unlike the network path, it calls onSuccess or onFailed on
        // that same thread, not on the UI thread.
        Runnable samplePoliciesLoader = new Runnable(){
            public void run(){
                InputStream policiesFile = null;

                try {
                    Resources resources = context.getResources();

                    int resourceId = resources.getIdentifier(SAMPLE_POLICIES_RESOURCE_NAME, SAMPLE_POLICIES_RESOURCE_TYPE, context.getPackageName());
                    policiesFile = resources.openRawResource(resourceId);

                    // The buffer is sized from available(), and the whole content is parsed as one
                    // JSON array.
                    byte[] buffer = new byte[policiesFile.available()];

                    policiesFile.read(buffer);

                    // Decoded with the platform default charset.
                    String policiesString = new String(buffer);
                    JSONArray policies = new JSONArray(policiesString);

                    onCompleteListener.onSuccess(policies);
                } catch(Exception ex) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(SERVICE_ERROR);
                    jsonArray.put(ERROR_CODE_UNKNOWN);

                    onCompleteListener.onFailed("Unable to parse sample policies", jsonArray);
                } finally {
                    try {
                        policiesFile.close();
                    } catch(Exception ex) {
                        //we can't do any more work for this stream.
                    }
                }

            }
        };

        bfgUtils.runTaskOnBackgroundThread(samplePoliciesLoader);
    }

    private void startDialogHost() {
        // mIsShowing is set before the launch, and any earlier finish request is cleared so a new
        // host is not told to close at once.
        this.mIsShowing = true;
        bfgSettings.set("gdpr_finish_dialog", false);
        Intent i = new Intent(this.mContext, bfgGdprDialogHost.class);

        this.mContext.startActivity(i);

        if (this.mContext instanceof Activity) {
            // Fade the dialog host in and the current scene out.
            Activity activity = (Activity) this.mContext;
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Cancels the progress deadline because policies have arrived. The list is saved to settings,
     * then either pushed by notification to a host that is already open or used when a new host is
     * launched in DISPLAYING.
     */
    private void showGdprDialogs(@NonNull Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        Bundle bundle;

        if (mShowProgressExpirationTimer != null) {
            mShowProgressExpirationTimer.cancel();
        }

        bfgSettings.set("gdpr_show_policies", policies);

        if (this.mIsShowing) {
            bundle = new Bundle();
            bundle.putSerializable("gdpr_dialog_configs", policies);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_show_policies", bundle), 0);
        } else {
            this.setCurrentPhase(DISPLAYING);
            this.startDialogHost();
        }
    }

    // This will hide the spinner dialog and finish as if it is a completion.
    private void handleError(@Nullable String title, @NonNull final String errorMessage) {
        // title and errorMessage only go to the debug log. The check then closes the host,
        // completes the phase, opts in if consent is required, and tells listeners it completed
        // with an error.
        bfgLog.debug(TAG, String.format(Locale.US, "handleError called - [title: %s], [message: %s]", title, errorMessage));
        this.closeDialog();
        this.setCurrentPhase(COMPLETED);

        if (bfgGdprPolicyHelper.isConsentRequired()) {
            autoOptInToPolicies();
        }

        this.onPoliciesCompleted(true);
    }

    private void showProgress() {
        // A no-op while the host is already open, so repeated calls never stack hosts or timers.
        if (mIsShowing) {
            bfgLog.debug(TAG, "Not showing progress - already displayed");
        } else {
            // DISPLAYING is required so that closeDialog, called later from handleError or
            // onPoliciesCompleted, actually closes this host.
            this.setCurrentPhase(DISPLAYING);

            if (this.mShowProgressExpirationTimer != null) {
                this.mShowProgressExpirationTimer.cancel();
            }

            this.startDialogHost();

            // queue up an expiration timer in case the progress dialog shows up
            // but for some unknown reason there is a problem and we reach an infinite deadlock.
            this.mShowProgressExpirationTimer = new Timer();
            // The timeout fires on the Timer's own thread. handleError still notifies listeners on
            // the UI thread. closeDialog, showGdprDialogs and a closed host cancel the timer.
            this.mShowProgressExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    bfgGdprManager.this.handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                }
            }, PROGRESS_TIMEOUT_MS);
        }
    }


    /***************************
     * 
     * Miscellaneous static functions 
     *
     ***************************/

    static void logError(int errorCode, @Nullable String actualErrorMessage) {
        // Don't track errors in sample policies mode
        if (bfgGdprPolicyHelper.useSamplePolicies()) {
            // Errors seen while using sample policies are never reported.
            bfgLog.debug(TAG, "Ignoring sample GDPR policy error code " + errorCode);
        } else if (errorCode == ERROR_CODE_NO_INTERNET || errorCode == ERROR_CODE_TIMEOUT) {
            // Connectivity errors are not reported
            bfgLog.debug(TAG, "Ignoring non-reported GDPR error code " + errorCode);
        } else {
            Hashtable<String, Object> errorInfo = new Hashtable<>();
            String errorMessage;

            if (!TextUtils.isEmpty(actualErrorMessage)) {
                // Messages are cut to at most 255 characters; for example, a 300-character message
                // keeps its first 255. A null or empty message is sent as "".
                int length = (actualErrorMessage.length() < 255) ? actualErrorMessage.length() : 255;
                errorInfo.put("actualError", actualErrorMessage.substring(0, length));
            } else {
                errorInfo.put("actualError", "");
            }

            errorInfo.put("code", errorCode);

            // Maps the code to a fixed message name. Codes without a case, such as 100
            // (ERROR_CODE_UNKNOWN), fall to the default name.
            switch (errorCode) {
                case ERROR_CODE_SERVICE:
                    errorMessage = "BFGConsentManagerErrorService";
                    break;
                case ERROR_CODE_NO_INTERNET:
                    errorMessage = "BFGConsentManagerErrorNoInternet";
                    break;
                case ERROR_CODE_TIMEOUT:
                    errorMessage = "BFGConsentManagerErrorTimeout";
                    break;
                case ERROR_CODE_INVALID_JSON:
                    errorMessage = "BFGConsentManagerErrorInvalidJSON";
                    break;
                case ERROR_CODE_INVALID_JSON_OBJECT:
                    errorMessage = "BFGConsentManagerErrorInvalidJSONObject";
                    break;
                case ERROR_CODE_FAILED_REQUIREMENTS:
                    errorMessage = "BFGConsentManagerErrorFailedPolicyRequirements";
                    break;
                default:
                    errorMessage = "BFGConsentManagerErrorUnknown";
                    break;
            }

            // Every report carries phase "1" alongside the code, message name and truncated actual
            // error.
            final String phase = "1";
            errorInfo.put("message", errorMessage );
            errorInfo.put("phase", phase);
            bfgReporting.sharedInstance().logGenericError(BFG_GDPR_ERROR_EVENT_KEY, errorInfo);
        }
    }

    private static void loadOverrides() {
    }

    // Automatically opt in returning players who have never had policies fetched
    private void oneTimePolicyCheckForUpgrade() {
        // A returning player (not the first launch session) with no recorded fetch is opted in
        // once. First-launch players wait for the first fetch to decide.
        if (!havePoliciesEverBeenFetched() && !bfgAppUtils.isFirstLaunchSession()) {
            autoOptInToPolicies();
        }
    }

    private void autoOptInToPolicies() {
        ArrayList<String> declinedPolicyControls = bfgGdprPolicyHelper.getDeclinedPolicyControls();

        // The opt-in only happens when no control has ever been declined; a single declined
        // control leaves all controls unchanged.
        if (declinedPolicyControls.isEmpty()) {
            ArrayList<String> policyControls = new ArrayList<>();
            policyControls.add("THIRDPARTYTARGETEDADVERTISING");

            bfgGdprPolicyHelper.markPolicyControls(policyControls, true);
        }
    }

    private boolean havePoliciesEverBeenFetched() {
        // Persisted flag, set by the first successful fetch or the first failed one, and read by
        // the upgrade check and onSuccess.
        return bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false);
    }

    private void setPoliciesHaveBeenFetchedSuccessfully() {
        bfgSettings.set("policiesHaveBeenFetchedSuccessfully", true);
    }

    // Called when a dialog host gets destroyed
    static void onDialogHostDestroyed(final boolean isBeingDestroyedToAccomodateConfigChange) {
        // getInstance blocks until initialize has finished, so a host destroyed early waits for
        // setup.
        bfgGdprManager manager = bfgGdprManager.getInstance();

        // A real close during a check ends it without notifying listeners. Consent stays required
        // and the will-show flag is cleared, so the next session start begins a new check and
        // shows the policies again. A configuration change only clears mIsShowing.
        if ((manager.isFetching() || manager.isDisplaying()) && !isBeingDestroyedToAccomodateConfigChange) {
            // The progress time limit goes with the host, so it cannot complete the check later.
            if (manager.mShowProgressExpirationTimer != null) {
                manager.mShowProgressExpirationTimer.cancel();
            }
            bfgGdprPolicyHelper.setConsentRequired(true);
            manager.setCurrentPhase(COMPLETED);
            sWillShowOrShowingPolicies = false;
        }

        // Cleared in both cases, so the next showProgress or showGdprDialogs launches a fresh
        // host.
        manager.mIsShowing = false;
    }

    private void setCurrentPhase(int newPhase) {
        // A plain field write with no locking; the progress timer thread can also reach this
        // through handleError.
        this.mCurrentPhase = newPhase;
    }

    private boolean isFetching() {
        return this.mCurrentPhase == FETCHING;
    }

    private boolean isDisplaying() {
        return this.mCurrentPhase == DISPLAYING;
    }

    private boolean isComplete() {
        return this.mCurrentPhase == COMPLETED;
    }

    /**
     * Turns Volley errors into the [type, code] form that onFailed expects. It first handles HTTP
     * 500 resends itself.
     */
    private class GdprConfigFetchErrorListener implements Response.ErrorListener {
        final bfgOnCompleteListener<JSONArray> mOnCompleteListener;

        GdprConfigFetchErrorListener(@NonNull bfgOnCompleteListener<JSONArray> onCompleteListener) {
            this.mOnCompleteListener = onCompleteListener;
        }

        @Override
        public void onErrorResponse(@Nullable final VolleyError error) {
            // Reads the request stored on the singleton. If a newer fetch has already replaced or
            // cleared it, the resend check below uses that value.
            bfgGdprRequest outstandingRequest = bfgGdprManager.sInstance.mOutstandingConfigFetchRequest;

            // Only HTTP 500 with a stored request is resent. The tag is decremented and the same
            // request goes back through sendRequest, returning before any failure is reported. A
            // tag that cannot be read falls through to a normal failure.
            if (outstandingRequest != null && error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                try {
                    int retriesLeft = (Integer) outstandingRequest.getTag();
                    bfgLog.debug(TAG, "Status code " + error.networkResponse.statusCode + " onErrorResponse retries " + retriesLeft);

                    if (retriesLeft > 0) {
                        retriesLeft--;
                        outstandingRequest.setTag(new Integer(retriesLeft));
                        sendRequest(outstandingRequest);
                        return;
                    }
                } catch (Exception ex) {
                    //can't do anything about this.
                }
            }

            // Cleared before the failure is reported, so the final error is delivered once.
            bfgGdprManager.sInstance.mOutstandingConfigFetchRequest = null;

            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray errorDetails = new JSONArray();

                    if (error != null) {
                        String errorMessage = error.getMessage();

                        // With no response, a TimeoutError gives [NETWORK_ERROR,
                        // ERROR_CODE_TIMEOUT] and anything else gives [NETWORK_ERROR,
                        // ERROR_CODE_UNKNOWN]. With a response, a status of 200 means the body was
                        // not a valid JSON array and maps to ERROR_CODE_INVALID_JSON; any other
                        // status, for example 503 with message "Server error 503", maps to
                        // ERROR_CODE_SERVICE.
                        if (error.networkResponse == null) {
                            errorDetails.put(NETWORK_ERROR);

                            if (error instanceof TimeoutError) {
                                errorDetails.put(ERROR_CODE_TIMEOUT);
                                if (TextUtils.isEmpty(errorMessage)) {
                                    errorMessage = "Network error - Timeout";
                                }
                            } else {
                                errorDetails.put(ERROR_CODE_UNKNOWN);
                                if (TextUtils.isEmpty(errorMessage)) {
                                    errorMessage = "Network error - Unknown";
                                }
                            }
                        } else {
                            errorDetails.put(SERVICE_ERROR);
                            errorMessage = "Server error " + error.networkResponse.statusCode;

                            if (error.networkResponse.statusCode != HttpURLConnection.HTTP_OK) {
                                errorDetails.put(ERROR_CODE_SERVICE);
                            } else {
                                errorDetails.put(ERROR_CODE_INVALID_JSON);
                                errorMessage = errorMessage + " - response is not a valid JSON array";
                            }
                        }

                        mOnCompleteListener.onFailed(errorMessage, errorDetails);
                    } else {
                        // A null error is reported as [NETWORK_ERROR, ERROR_CODE_SERVICE], so
                        // onFailed treats it as a non-timeout failure and opts the player in.
                        errorDetails.put(NETWORK_ERROR);
                        errorDetails.put(ERROR_CODE_SERVICE);
                        mOnCompleteListener.onFailed("Unknown error - null error result", errorDetails);
                    }
                }
            });
        }
    }

}
