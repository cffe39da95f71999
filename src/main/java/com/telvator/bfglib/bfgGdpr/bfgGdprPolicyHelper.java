package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps the player's consent state: which policies were shown, accepted or declined, which policy
 * controls are accepted, and whether consent is still required.
 */
public class bfgGdprPolicyHelper {
    private bfgGdprPolicyHelper() { }

    static void loadSettings() {
        throw new UnsupportedOperationException("not written yet");
    }

    static boolean isDisabledInDebug() {
        throw new UnsupportedOperationException("not written yet");
    }

    static boolean useSamplePolicies() {
        throw new UnsupportedOperationException("not written yet");
    }

    static boolean isConsentRequired() {
        throw new UnsupportedOperationException("not written yet");
    }

    static void setConsentRequired(boolean consentRequired) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Nullable
    static String getLastShownPolicyId() {
        throw new UnsupportedOperationException("not written yet");
    }

    static void markPolicyAsShown(@NonNull String policyId) {
        throw new UnsupportedOperationException("not written yet");
    }

    static void markPolicyAsAccepted(@NonNull String policyId, @Nullable ArrayList<String> controls) {
        throw new UnsupportedOperationException("not written yet");
    }

    static void markPolicyAsDeclined(@NonNull String policyId, @NonNull ArrayList<String> controls) {
        throw new UnsupportedOperationException("not written yet");
    }

    static void markPolicyControls(@NonNull ArrayList<String> controls, boolean accepted) {
        throw new UnsupportedOperationException("not written yet");
    }

    @NonNull
    static ArrayList<String> getDeclinedPolicyControls() {
        throw new UnsupportedOperationException("not written yet");
    }

    @NonNull
    static Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(@NonNull Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        throw new UnsupportedOperationException("not written yet");
    }

    static boolean hasOptionalPolicies(@NonNull Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean didAcceptPolicyControl(@NonNull String policyControl) {
        throw new UnsupportedOperationException("not written yet");
    }
}
