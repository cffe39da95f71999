package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Loads reporting rules from the bundled JSON asset, merges them with the rules stored in the
 * database, and sends a Tune event whenever a rule's query returns a row.
 */
public class bfgUAReportingRuleEngine
{
    /**
     * TAG: constant for debugging
     */
    private static final String TAG = bfgUAReportingRuleEngine.class.getSimpleName();
    private static final String RULES_LIST_ASSET = "UAReportingRules.json";
    private static final String HISTORY_KEY      = "hist";

    private Context                  mContext;
    private bfgUAReportingRules      mRules;
    private bfgUAReportingDatabase   mDatabase;
    private static final long          MS_PER_HOUR = 60* 60* 1000;

    public bfgUAReportingRuleEngine(Context context, bfgUAReportingDatabase database)
    {
        this.mContext = context;
        this.mDatabase = database;
    }

    /**
     * Must run before processRules. Until this assigns mRules, processRules does nothing.
     */
    public void defineRules()
    {
        // Load rules from asset
        mRules = bfgUAReportingRules.parse(getAssetString(RULES_LIST_ASSET));
        // Parse returns an empty list both when the asset cannot be read and when its JSON is
        // invalid. In either case the stored rules are left untouched.
        if (mRules.getRules().size() == 0) {
            bfgLog.e(TAG, "Failed to parse rules list. Verify the UAReportingRules.json file");
            return;
        }

        // Merge new rules with existing rules
        bfgUAReportingRules oldRules = mDatabase.getRules();
        // A stored version of 0 is taken to mean the database has never held rules. Migration
        // therefore runs once, before the merge.
        if (oldRules.getVersion() == 0)
            migrateHistoryReporting(mRules); // Migrate if no rules version is stored yet
        // The merge runs only when the asset version differs from the stored one. oldRules is not
        // re-read afterwards. Rules added here are therefore absent from it and keep their freshly
        // parsed state in updateExistingRules.
        if (mRules.getVersion() != oldRules.getVersion())
        {
            addNewRulesToDatabase(mRules, oldRules);
            disableObsoleteRules(mRules, oldRules);
            mDatabase.setRulesVersion(mRules.getVersion());
        }

        oldRules = prepareForQATesting(oldRules);

        // Parse reset every rule to enabled with zero counters. This copies the stored runtime
        // values back into mRules.
        updateExistingRules(mRules, oldRules); // Keeps current settings for new rules (e.g. LastReported, RepeatCnt, etc.)
    }

    /**
     * This can block for up to about 60 seconds for each matched rule while tuneIsReady polls.
     */
    public void processRules()
    {
        if (mRules != null)
        {
            int currentDay = mDatabase.getCalendarDay();
            for (bfgUAReportingRule rule : mRules.getRules())
            {
                boolean onceDaily = rule.getOnceDaily();
                if (rule.isEnabled())
                {
                   // A once-daily rule runs only when its last reported day is strictly earlier.
                   // For example, last reported day 5 and current day 5 is skipped, while current
                   // day 6 runs.
                   if (!onceDaily || (onceDaily && rule.getLastReportedDay() < currentDay))
                    {
                        String query = rule.getQuery();
                        if (query.contains("[["))
                            query = replaceQueryPlaceholders(query);

                        // A non-null result means the rule matched. Its column values become the
                        // placeholder values for the event string.
                        HashMap<String, String> matchedResultSet = mDatabase.executeQuery(query);
                        if (matchedResultSet != null) // Missing result implies rule was not triggered
                        {
                            bfgLog.debug(TAG, String.format(Locale.US, "Rule match found. Rule #%d, Tune: '%s' '%s'", rule.getRuleId(), rule.getTuneEvent(), matchedResultSet.toString()));
                            sendTuneMessage(rule.getTuneEvent(), matchedResultSet);
                            // The rule is counted as reported whether or not sendTuneMessage
                            // delivered the event.
                            rule.setRepeatCnt(rule.getRepeatCnt() + 1);
                            rule.setLastReportedDay(currentDay);
                            // A RepeatMax of 0 means no limit. With a RepeatMax of 3, the third
                            // match disables the rule.
                            if ((rule.getRepeatMax() != 0) && (rule.getRepeatCnt() >= rule.getRepeatMax()))
                                rule.setEnabled(false);
                            mDatabase.updateRule(rule);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null if the asset cannot be opened or read.
     */
    String getAssetString(String assetName)
    {
        String result = null;

        try
        {
            InputStream assetFile = mContext.getAssets().open(assetName);
            result = bfgFileUtils.readStreamToString(assetFile);
            assetFile.close();
        }
        catch (IOException e)
        {
            bfgLog.d(TAG, String.format(Locale.US, "Unable to load asset: '%s'", assetName), e);
        }

        return result;
    }

    /**
     * Rules are matched by ID only. Stored rules with the same ID are not overwritten here.
     */
    void addNewRulesToDatabase(bfgUAReportingRules newRules, bfgUAReportingRules oldRules)
    {
        // Copy any new rules (based on rule ID) into the database
        for (bfgUAReportingRule newRule : newRules.getRules())
        {
            boolean found = false;
            for (bfgUAReportingRule oldRule : oldRules.getRules())
            {
                if (newRule.getRuleId() == oldRule.getRuleId())
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                mDatabase.updateRule(newRule);
        }
    }

    /**
     * Here found stays true only when no new rule shares the stored rule's ID. Such rules are
     * disabled, not deleted.
     */
    private void disableObsoleteRules(bfgUAReportingRules newRules, bfgUAReportingRules oldRules)
    {
        for (bfgUAReportingRule oldRule : oldRules.getRules())
        {
            boolean found = true;
            for (bfgUAReportingRule newRule : newRules.getRules())
            {
                if (newRule.getRuleId() == oldRule.getRuleId())
                {
                    found = false;
                    break;
                }
            }
            if (found)
            {
                oldRule.setEnabled(false);
                mDatabase.updateRule(oldRule);
            }
        }
    }

    /**
     * Only rules found in storage are changed. The database is written only when the repeat limit
     * forces a rule off.
     */
    private void updateExistingRules(bfgUAReportingRules newRules, bfgUAReportingRules oldRules)
    {
        for (bfgUAReportingRule newRule : newRules.getRules()) {
            bfgUAReportingRule oldRule = null;
            for (bfgUAReportingRule aRule : oldRules.getRules())
                if (newRule.getRuleId() == aRule.getRuleId())
                {
                    oldRule = aRule;
                    break;
                }
            if (oldRule != null)
            {
                // Carry over the runtime fields (Enabled, LastReported, RepeatCnt) from the stored rule
                newRule.setEnabled(oldRule.isEnabled());
                newRule.setLastReportedDay(oldRule.getLastReportedDay());
                newRule.setRepeatCnt(oldRule.getRepeatCnt());

                // Disable any rule that exceeded the repeat max
                if ((newRule.isEnabled()) && (newRule.getRepeatMax() != 0) && (newRule.getRepeatCnt() >= newRule.getRepeatMax()))
                {
                    newRule.setEnabled(false);
                    mDatabase.updateRule(newRule);
                }
            }
        }
    }

    /**
     * Expiry is measured from the first-launch time stored in the database. An ExpiresAfterHours
     * of 0 means the rule never expires. For example, 48 hours is 172,800,000 ms.
     */
    public void disableExpiredRules()
    {
        long nowMs = bfgTimeManager.sharedInstance().adjustedDate().getTime();
        long firstTimeLaunchedMs = mDatabase.getFirstLaunchDtm();
        long timeSinceFirstLaunchedMs = nowMs - firstTimeLaunchedMs;
        for (bfgUAReportingRule rule : mRules.getRules())
        {
            if ((rule.getExpiresAfterHours() != 0) && (timeSinceFirstLaunchedMs > rule.getExpiresAfterHours()*MS_PER_HOUR))
            {
                rule.setEnabled(false);
                mDatabase.updateRule(rule);
            }
        }
    }

    /**
     * The event string is either a bare name or a name followed by key|value pairs. For example,
     * "evt|k1|v1" is sent as tuples, while "evt|k1" (2 parts) and "evt|k1|v1|k2" (4 parts) are
     * rejected.
     */
    private void sendTuneMessage(String tuneEvent, HashMap<String, String> matchedResultSet)
    {
        // Replace any placeholder values
        String sendString = replacePlaceholderValues(tuneEvent, matchedResultSet);
        bfgLog.debug(TAG, String.format(Locale.US, "Sending TUNE event '%s'", sendString));

        // Send event
        if (tuneIsReady())
        {
            if (!sendString.contains("|")) // We attempt to pick out parameters from the event string
            {
                bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(sendString);
            }
            else
            {
                // Pull out the event name and any key=value tuples
                String[] eventTuples = bfgTextUtils.split(sendString, "|");
                if ((eventTuples.length < 3) || ((eventTuples.length % 2) != 1)) // Invalid event format
                {
                    bfgLog.e(TAG, String.format(Locale.US, "Ignoring invalid Tune event definition: '%s'", sendString));
                }
                else
                {
                    bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(eventTuples);
                }
            }
        }
        else
        {
            bfgLog.e(TAG, String.format(Locale.US, "Unable to send '%s' event with Tune/HasOffers", tuneEvent));
        }
    }

    /*
     * Waits until the core library is online and Tune has finished its setup
     */
    private boolean tuneIsReady()
    {
        // Polls every 100 ms, up to 600 times. Returns false when there is no notification center,
        // when the wait is interrupted, or when Tune is still not available once the retries run
        // out.
        boolean result = false;

        // Ensure the core library is online
        if (NSNotificationCenter.defaultCenter() != null)
        {
            int retries = 60 * 10; // 100ms per retry, 60 seconds in total
            while (!bfgHasOffers.sharedInstance().tuneIsAvailable() && retries > 0)
            {
                try
                {
                    bfgLog.debug(TAG, String.format(Locale.US, "Waiting for Tune to finish setup. %d retries remaining", retries));
                    Thread.sleep(100);
                    retries--;
                }
                catch (InterruptedException ie)
                {
                    bfgLog.debug(TAG, "Interrupted while waiting for Tune/HasOffers to come online");
                    return result;
                }
            }

            if (!bfgHasOffers.sharedInstance().tuneIsAvailable())
            {
                bfgLog.debug(TAG, "Tune failed to setup");
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Only keys present in the map are replaced. Any other [[...]] tokens are left as they are.
     */
    private String replacePlaceholderValues(String inputString, HashMap<String, String> placeholderValues)
    {
        // Replace any placeholder values
        if (placeholderValues != null && inputString.contains("[["))
        {
            String result = inputString;
            for (String key : placeholderValues.keySet())
            {
                // For example, key CalendarDay with value 12 turns "[[CalendarDay]]" into "12".
                String matchStr = String.format(Locale.US, "[[%s]]", key);
                if (result.contains(matchStr))
                    result = result.replace(matchStr, placeholderValues.get(key));
            }
            inputString = result;
        }

        return inputString;
    }

    /**
     * Only CalendarDay and PeriodDay are available inside rule queries.
     */
    private String replaceQueryPlaceholders(String inputString)
    {
        // Create a list of generally available placeholders
        HashMap<String, String> placeholderValues = new HashMap<>();
        placeholderValues.put("CalendarDay", String.valueOf(mDatabase.getCalendarDay()));
        placeholderValues.put("PeriodDay", String.valueOf(mDatabase.getPeriodDay()));

        // Peel out the replaceable pieces and do the substitution
        inputString = replacePlaceholderValues(inputString, placeholderValues);

        return inputString;
    }

    String removeSqlComment(String inputString)
    {
        String result;

        // Everything from the first "--" onward is dropped. For example, "SELECT 1 -- x" becomes
        // "SELECT 1".
        int pos = inputString.indexOf("--"); // Does not support block comments too
        if (pos < 0)
            return inputString.trim();
        else
            result = inputString.substring(0, pos);

        return result.trim();
    }

    // Migrates the session history kept in the settings into the database
    private void migrateHistoryReporting(bfgUAReportingRules rules)
    {
        // We need to insert the first launch date into the database
        mDatabase.setFirstLaunchDtm(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

        // Add existing session days represented by Tune events
        bfgUAReportingRule foundRule;
        // Only the presence of the D1 and D3 keys is used. Their stored values are ignored.
        Hashtable<String, Long> historyTable = (Hashtable<String, Long>)bfgSettings.get(HISTORY_KEY);
        if (historyTable != null)
        {
            if (historyTable.containsKey("D1"))
            {
                // Note that we don't reference day number directly (in the history table) to avoid issues with clock drift
                mDatabase.insertSpecificSessionDay(2);

                // Disable the module equivalent rule
                foundRule = findRuleByTuneEvent(rules, "D1");
                if (foundRule != null)
                {
                    foundRule.setEnabled(false);
                    mDatabase.updateRule(foundRule);
                }
            }
            if (historyTable.containsKey("D3"))
            {
                // Note that we don't reference day number directly (in the history table) to avoid issues with clock drift
                mDatabase.insertSpecificSessionDay(4);

                // Disable the module equivalent rule
                foundRule = findRuleByTuneEvent(rules, "D3");
                if (foundRule != null)
                {
                    foundRule.setEnabled(false);
                    mDatabase.updateRule(foundRule);
                }
            }
        }
    }

    /**
     * Matching is case-insensitive, and the first matching rule wins.
     */
    private bfgUAReportingRule findRuleByTuneEvent(bfgUAReportingRules rules, String tuneEventName)
    {
        // Find the tune event name
        for (bfgUAReportingRule aRule : rules.getRules())
            if (aRule.getTuneEvent().equalsIgnoreCase(tuneEventName))
                return aRule;

        return null;
    }

    private bfgUAReportingRules prepareForQATesting(bfgUAReportingRules rules)
    {
        // Returns its argument unchanged.
        return rules;
    }
}
