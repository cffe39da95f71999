package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.SerializedName;

/**
 * One UA reporting rule from UAReportingRules.json: when its query returns a row, its Tune
 * event is sent. enabled, lastReportedDay and repeatCnt are runtime state kept in the database.
 */
public class bfgUAReportingRule
{
    @SerializedName("RuleId")
    private int ruleId;

    @SerializedName("TuneEvent")
    private String tuneEvent;

    @SerializedName("Query")
    private String query;

    @SerializedName("OnceDaily")
    private boolean onceDaily;

    /**
     * 0 means no limit.
     */
    @SerializedName("RepeatMax")
    private int repeatMax;

    /**
     * Hours after the first launch; 0 means never.
     */
    @SerializedName("ExpiresAfterHours")
    private int expiresAfterHours;

    private boolean enabled;
    private int lastReportedDay;
    private int repeatCnt;

    public int getRuleId()
    {
        return ruleId;
    }

    public String getTuneEvent()
    {
        return tuneEvent;
    }

    public String getQuery()
    {
        return query;
    }

    public boolean getOnceDaily()
    {
        return onceDaily;
    }

    public int getRepeatMax()
    {
        return repeatMax;
    }

    public int getExpiresAfterHours()
    {
        return expiresAfterHours;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getLastReportedDay()
    {
        return lastReportedDay;
    }

    public void setLastReportedDay(int lastReportedDay)
    {
        this.lastReportedDay = lastReportedDay;
    }

    public int getRepeatCnt()
    {
        return repeatCnt;
    }

    public void setRepeatCnt(int repeatCnt)
    {
        this.repeatCnt = repeatCnt;
    }
}
