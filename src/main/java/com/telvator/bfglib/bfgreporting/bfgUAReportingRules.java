/*
 * Turns a JSON rules document into a version number and a list of rules, with Gson filling the two
 * fields by name. parse returns a new object rather than null when the input is null, empty or
 * malformed JSON. Malformed input is logged and yields version 0 with an empty list. Each rule
 * that is parsed starts enabled, with its last reported day and repeat count set to zero.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Locale;

public class bfgUAReportingRules {

    /**
     * TAG: constant for debugging
     */
    private static final String TAG = bfgUAReportingRules.class.getSimpleName();

    protected int version;
    protected ArrayList<bfgUAReportingRule> rules = new ArrayList<>();

    public static bfgUAReportingRules parse(String jsonString) {
        bfgUAReportingRules rulesList = null;

        try {
            Gson gson = new Gson();
            rulesList = gson.fromJson(jsonString, bfgUAReportingRules.class);
            // Gson returns null for null or empty input, so a missing asset ends up here as an
            // empty rule set.
            if (rulesList == null) {
                // Missing or empty JSON yields an empty rules list
                rulesList = new bfgUAReportingRules();
            }

            // Set enabled state and clear runtime information
            for (bfgUAReportingRule rule : rulesList.getRules()) {
                // The asset's runtime fields are reset so they never count as history. The
                // engine's updateExistingRules later copies the stored values over these defaults.
                rule.setEnabled(true);
                rule.setLastReportedDay(0);
                rule.setRepeatCnt(0);
            }
        }
        catch (JsonSyntaxException e) {
            bfgLog.d(TAG, String.format(Locale.US, "Invalid JSON: '%s'", jsonString), e);
            rulesList = new bfgUAReportingRules();
            // Version 0 matches what the engine reads as "no stored rules version".
            rulesList.setVersion(0);
            rulesList.setRules(new ArrayList<bfgUAReportingRule>());
        }

        return rulesList;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ArrayList<bfgUAReportingRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<bfgUAReportingRule> rules) {
        this.rules = rules;
    }
}
