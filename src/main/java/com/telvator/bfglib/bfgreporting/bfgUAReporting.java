package com.telvator.bfglib.bfgreporting;

import android.app.Activity;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Records each session day and runs the UA reporting rules at the start of a play session.
 */
public class bfgUAReporting
{
    private static final String TAG = "bfgUAReporting";

    private static bfgUAReportingDatabase sDatabase;
    private static bfgUAReportingRuleEngine sRuleEngine;

    /**
     * Runs on a background thread: processing a matched rule may wait for Tune.
     */
    public static synchronized void sessionStarted(Activity activity)
    {
        if (sRuleEngine == null)
        {
            if (activity == null)
            {
                bfgLog.e(TAG, "No activity, UA reporting rules not started");
                return;
            }
            sDatabase = new bfgUAReportingDatabase(activity.getApplicationContext());
            sRuleEngine = new bfgUAReportingRuleEngine(activity.getApplicationContext(), sDatabase);
            sRuleEngine.defineRules();
        }
        sDatabase.insertSessionDay();
        sRuleEngine.disableExpiredRules();
        sRuleEngine.processRules();
    }
}
