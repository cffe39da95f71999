package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spanned;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The consent policies read from the policy service's JSON array.
 */
public class bfgGdprConfig {
    private Vector<bfgGdprPolicyConfig> mPolicyConfigs = new Vector<>();

    /**
     * Reads the policies from the service's answer.
     *
     * @return 1 on success, 3 when the policies fail their requirements, any other value when the
     * array holds unexpected elements
     */
    public int setValuesFromJson(@NonNull JSONArray json) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @return the id of a policy that occurs more than once in the answer, or null
     */
    @Nullable
    public String getDuplicatePolicyId(boolean ignoreCase) {
        throw new UnsupportedOperationException("not written yet");
    }

    @NonNull
    public Vector<bfgGdprPolicyConfig> getPolicyConfigs() {
        return mPolicyConfigs;
    }

    /**
     * One policy, as bfgGdprPolicyDialog shows it.
     */
    public static class bfgGdprPolicyConfig implements Serializable {
        public String id;
        public String title;
        public transient Spanned spannedPolicyText;
        public String acceptButtonText;
        public String declineButtonText;
        public String instructionText;
        public String minimalAgeVerificationText;
        public ArrayList<String> optInText = new ArrayList<>();
        public ArrayList<String> controls;
        public Rules config = new Rules();

        /**
         * How the policy may be answered.
         */
        public static class Rules implements Serializable {
            public boolean optional;
            public boolean ageVerification;
            public int minimalAge;
        }
    }
}
