package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * The consent policies read from the policy service's JSON array. Each element is an object with
 * the keys of bfgGdprPolicyConfig's fields: "id", "title", "policyText" (HTML), "acceptButtonText",
 * "declineButtonText", "instructionText", "minimalAgeVerificationText", "optInText" and "controls"
 * (arrays of strings) and "config" ({"optional", "ageVerification", "minimalAge"}).
 */
public class bfgGdprConfig {
    static final int RESULT_SUCCESS = 1;
    private static final int RESULT_UNEXPECTED_ELEMENT = 2;
    static final int RESULT_FAILED_REQUIREMENTS = 3;

    private Vector<bfgGdprPolicyConfig> mPolicyConfigs = new Vector<>();

    /**
     * Reads the policies from the service's answer.
     *
     * @return 1 on success, 3 when the policies fail their requirements, any other value when the
     * array holds unexpected elements
     */
    public int setValuesFromJson(@NonNull JSONArray json) {
        int result = RESULT_SUCCESS;
        mPolicyConfigs.clear();

        for (int i = 0; i < json.length() && result == RESULT_SUCCESS; i++) {
            JSONObject policyJson = json.optJSONObject(i);

            if (policyJson == null) {
                result = RESULT_UNEXPECTED_ELEMENT;
            } else {
                bfgGdprPolicyConfig policy = new bfgGdprPolicyConfig(policyJson);
                mPolicyConfigs.add(policy);

                if (!policy.meetsRequirements()) {
                    result = RESULT_FAILED_REQUIREMENTS;
                }
            }
        }

        if (result == RESULT_SUCCESS && getDuplicatePolicyId(true) != null) {
            result = RESULT_FAILED_REQUIREMENTS;
        }

        return result;
    }

    /**
     * @return the id of a policy that occurs more than once in the answer, or null
     */
    @Nullable
    public String getDuplicatePolicyId(boolean ignoreCase) {
        HashSet<String> ids = new HashSet<>();

        for (bfgGdprPolicyConfig policy : mPolicyConfigs) {
            if (policy.id != null && !ids.add(ignoreCase ? policy.id.toLowerCase(Locale.US) : policy.id)) {
                return policy.id;
            }
        }

        return null;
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
         * The HTML that spannedPolicyText is built from; Spanned itself is not Serializable.
         */
        private String policyText;

        /**
         * How the policy may be answered.
         */
        public static class Rules implements Serializable {
            public boolean optional;
            public boolean ageVerification;
            public int minimalAge;
        }

        bfgGdprPolicyConfig(@NonNull JSONObject json) {
            id = getText(json, "id");
            title = getText(json, "title");
            policyText = getText(json, "policyText");
            spannedPolicyText = toSpanned(policyText);
            acceptButtonText = getText(json, "acceptButtonText");
            declineButtonText = getText(json, "declineButtonText");
            instructionText = getText(json, "instructionText");
            minimalAgeVerificationText = getText(json, "minimalAgeVerificationText");
            optInText = getTexts(json.optJSONArray("optInText"));
            if (json.optJSONArray("controls") != null) {
                controls = getTexts(json.optJSONArray("controls"));
            }

            JSONObject rules = json.optJSONObject("config");
            if (rules != null) {
                config.optional = rules.optBoolean("optional");
                config.ageVerification = rules.optBoolean("ageVerification");
                config.minimalAge = rules.optInt("minimalAge");
            }
        }

        /**
         * A policy needs an id, a title, its text and an accept button, and a decline button when
         * it is optional.
         */
        private boolean meetsRequirements() {
            return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(policyText)
                    && !TextUtils.isEmpty(acceptButtonText) && (!config.optional || !TextUtils.isEmpty(declineButtonText));
        }

        private void readObject(@NonNull ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            spannedPolicyText = toSpanned(policyText);
        }

        @Nullable
        private static Spanned toSpanned(@Nullable String html) {
            return html == null ? null : Html.fromHtml(html);
        }

        @Nullable
        private static String getText(@NonNull JSONObject json, @NonNull String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        @NonNull
        private static ArrayList<String> getTexts(@Nullable JSONArray json) {
            ArrayList<String> texts = new ArrayList<>();

            for (int i = 0; json != null && i < json.length(); i++) {
                texts.add(json.optString(i));
            }

            return texts;
        }
    }
}
