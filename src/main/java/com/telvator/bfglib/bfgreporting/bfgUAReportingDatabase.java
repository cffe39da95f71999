package com.telvator.bfglib.bfgreporting;

import java.util.HashMap;

/**
 * The UA reporting database: the rules with their runtime state, the first launch time and the
 * session days that rule queries read.
 */
public class bfgUAReportingDatabase
{
    /**
     * Version 0 with no rules when nothing is stored.
     */
    public bfgUAReportingRules getRules()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setRulesVersion(int version)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Inserts the rule, or replaces the stored rule with the same id.
     */
    public void updateRule(bfgUAReportingRule rule)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * 1 on the calendar day of the first launch.
     */
    public int getCalendarDay()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * 1 during the first 24 hours after the first launch.
     */
    public int getPeriodDay()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The first row of the result, by column name, or null when there is no row.
     */
    public HashMap<String, String> executeQuery(String query)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public long getFirstLaunchDtm()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setFirstLaunchDtm(long firstLaunchDtmMs)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void insertSpecificSessionDay(int calendarDay)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
