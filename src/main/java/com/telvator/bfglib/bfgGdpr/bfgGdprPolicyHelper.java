/*
 * Static store of the player's consent answers, mirrored in static fields that are guarded by the
 * class lock. loadSettings fills the fields from bfgSettings. Before it runs, consent counts as
 * required and every list is empty. Each mark method updates a field and saves a copy through
 * save, all under the lock, and then sends its reporting event outside the lock.
 * getUncompletedPolicyList picks the policies still to ask, and didAcceptPolicyControl tells
 * whether a control may be used.
 */
package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgreporting.gdprReportingData;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps the player's consent state: which policies were shown, accepted or declined, which policy
 * controls are accepted, and whether consent is still required. The state lives in bfgSettings and
 * is written to disk on every change.
 */
public class bfgGdprPolicyHelper {
    // Debug settings
    private static final String SETTING_DISABLED_IN_DEBUG = "gdprDisabledInDebug";
    private static final String SETTING_USE_SAMPLE_POLICIES = "gdprUseSamplePolicies";

    // Persisted state
    private static final String SETTING_CONSENT_REQUIRED = "gdprConsentRequired";
    private static final String SETTING_LAST_SHOWN_POLICY_ID = "gdprLastShownPolicyId";
    private static final String SETTING_ACCEPTED_POLICIES = "gdprAcceptedPolicies";
    private static final String SETTING_DECLINED_POLICIES = "gdprDeclinedPolicies";
    private static final String SETTING_ACCEPTED_POLICY_CONTROLS = "gdprAcceptedPolicyControls";
    private static final String SETTING_DECLINED_POLICY_CONTROLS = "gdprDeclinedPolicyControls";

    /**
     * Defaults used until loadSettings runs: consent is required and nothing is recorded.
     */
    private static boolean sConsentRequired = true;
    private static String sLastShownPolicyId;
    private static Vector<String> sAcceptedPolicies = new Vector<>();
    private static Vector<String> sDeclinedPolicies = new Vector<>();
    private static Vector<String> sAcceptedPolicyControls = new Vector<>();
    private static Vector<String> sDeclinedPolicyControls = new Vector<>();

    private bfgGdprPolicyHelper() { }

    /**
     * Consent is required until the first consent check completes.
     */
    static synchronized void loadSettings() {
        sConsentRequired = bfgSettings.getBoolean(SETTING_CONSENT_REQUIRED, true);
        sLastShownPolicyId = bfgSettings.getString(SETTING_LAST_SHOWN_POLICY_ID, null);
        // The loaded Vectors are copied, so later edits to these fields do not reach the objects
        // bfgSettings holds until save stores a fresh copy.
        sAcceptedPolicies = new Vector<>(bfgSettings.getStringVector(SETTING_ACCEPTED_POLICIES, new Vector<String>()));
        sDeclinedPolicies = new Vector<>(bfgSettings.getStringVector(SETTING_DECLINED_POLICIES, new Vector<String>()));
        sAcceptedPolicyControls = new Vector<>(bfgSettings.getStringVector(SETTING_ACCEPTED_POLICY_CONTROLS, new Vector<String>()));
        sDeclinedPolicyControls = new Vector<>(bfgSettings.getStringVector(SETTING_DECLINED_POLICY_CONTROLS, new Vector<String>()));
    }

    /**
     * Not synchronized: it reads bfgSettings on each call and touches no static field.
     */
    static boolean isDisabledInDebug() {
        return bfgSettings.getBoolean(SETTING_DISABLED_IN_DEBUG, false);
    }

    static boolean useSamplePolicies() {
        return bfgSettings.getBoolean(SETTING_USE_SAMPLE_POLICIES, false);
    }

    static synchronized boolean isConsentRequired() {
        return sConsentRequired;
    }

    static synchronized void setConsentRequired(boolean consentRequired) {
        sConsentRequired = consentRequired;
        save(SETTING_CONSENT_REQUIRED, consentRequired);
    }

    @Nullable
    static synchronized String getLastShownPolicyId() {
        return sLastShownPolicyId;
    }

    /**
     * Only the latest shown id is kept; marking another policy overwrites it.
     */
    static void markPolicyAsShown(@NonNull String policyId) {
        synchronized (bfgGdprPolicyHelper.class) {
            sLastShownPolicyId = policyId;
            save(SETTING_LAST_SHOWN_POLICY_ID, policyId);
        }

        // The event is sent after the lock is released, so reporting never runs while the class
        // lock is held.
        gdprReporting.getInstance().reportEvent(policyId, gdprReportingData.ACTION_SHOWN);
    }

    static void markPolicyAsAccepted(@NonNull String policyId, @Nullable ArrayList<String> controls) {
        synchronized (bfgGdprPolicyHelper.class) {
            // addOnce keeps each id once, so accepting the same policy twice leaves one entry.
            addOnce(sAcceptedPolicies, policyId);
            save(SETTING_ACCEPTED_POLICIES, sAcceptedPolicies);

            // With null controls, only the policy itself is recorded as accepted.
            if (controls != null) {
                // Java locks are reentrant, so calling this synchronized method while holding the
                // class lock does not block.
                markPolicyControls(controls, true);
            }
        }

        gdprReporting.getInstance().reportEvent(policyId, gdprReportingData.ACTION_ACCEPTED);
    }

    static void markPolicyAsDeclined(@NonNull String policyId, @NonNull ArrayList<String> controls) {
        synchronized (bfgGdprPolicyHelper.class) {
            addOnce(sDeclinedPolicies, policyId);
            save(SETTING_DECLINED_POLICIES, sDeclinedPolicies);
            // Every control of a declined policy joins the declined set. The accepted set is left
            // as it is.
            markPolicyControls(controls, false);
        }

        gdprReporting.getInstance().reportEvent(policyId, gdprReportingData.ACTION_DECLINED);
    }

    /**
     * An accepted control is no longer declined. A declined control stays declined even if it is
     * also in the accepted set, until a later accept lifts it.
     */
    static synchronized void markPolicyControls(@NonNull ArrayList<String> controls, boolean accepted) {
        // Example: accepting ["ads"] gives accepted {ads}, declined {}. Declining ["ads"] later
        // gives accepted {ads}, declined {ads}, so didAcceptPolicyControl("ads") is false.
        // Accepting it again removes ads from the declined set.
        for (String control : controls) {
            if (accepted) {
                addOnce(sAcceptedPolicyControls, control);
                sDeclinedPolicyControls.remove(control);
            } else {
                addOnce(sDeclinedPolicyControls, control);
            }
        }

        // Both sets are saved on every call, even when only one changed, and each save writes
        // bfgSettings to disk.
        save(SETTING_ACCEPTED_POLICY_CONTROLS, sAcceptedPolicyControls);
        save(SETTING_DECLINED_POLICY_CONTROLS, sDeclinedPolicyControls);
    }

    @NonNull
    static synchronized ArrayList<String> getDeclinedPolicyControls() {
        // Returns a copy, so callers cannot change the stored set.
        return new ArrayList<>(sDeclinedPolicyControls);
    }

    /**
     * The policies neither accepted nor declined yet, in the given order.
     */
    @NonNull
    static synchronized Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(@NonNull Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> uncompleted = new Vector<>();

        for (bfgGdprConfig.bfgGdprPolicyConfig policy : policies) {
            // A policy counts as completed once its id is in either set. Ids are compared exactly,
            // including case.
            if (!sAcceptedPolicies.contains(policy.id) && !sDeclinedPolicies.contains(policy.id)) {
                uncompleted.add(policy);
            }
        }

        return uncompleted;
    }

    /**
     * Not synchronized: it reads only the given list. It returns true on the first optional policy
     * found.
     */
    static boolean hasOptionalPolicies(@NonNull Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        for (bfgGdprConfig.bfgGdprPolicyConfig policy : policies) {
            if (policy.config.optional) {
                return true;
            }
        }

        return false;
    }

    public static synchronized boolean didAcceptPolicyControl(@NonNull String policyControl) {
        // A control counts as accepted only while it is in the accepted set and not in the
        // declined set.
        return sAcceptedPolicyControls.contains(policyControl) && !sDeclinedPolicyControls.contains(policyControl);
    }

    private static void addOnce(@NonNull Vector<String> values, @NonNull String value) {
        // Vector keeps insertion order, so the saved lists stay in the order the values were first
        // added.
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    private static void save(@NonNull String key, @Nullable Object value) {
        // bfgSettings keeps the object it is given, so the Vectors are copied.
        bfgSettings.set(key, value instanceof Vector ? new Vector<>((Vector<?>) value) : value);
        // Each change is written to disk immediately, not batched.
        bfgSettings.write();
    }
}
