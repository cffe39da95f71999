/*
 * Stores the UA rules, two numeric settings and a log of session starts in one SQLite file. meta
 * holds key/value numbers, and rules holds each rule as Gson JSON keyed by rule id. Day numbers
 * count from the first launch time, which comes from meta or else from bfgTimeManager. Calendar
 * days count local midnights, while period days count whole 24-hour spans. executeQuery runs a
 * rule's SQL against these tables and returns only its first row.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The UA reporting database: the rules with their runtime state, the first launch time and the
 * session days that rule queries read. Rule queries see the table
 * sessions(calendar_day, period_day, start_dtm), one row per session start.
 */
public class bfgUAReportingDatabase extends SQLiteOpenHelper
{
    private static final String TAG = "bfgUAReportingDatabase";
    private static final String DATABASE_NAME = "bfgUAReporting.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * 86,400,000 ms; the product fits in an int and is widened to long.
     */
    private static final long MS_PER_DAY = 24 * 60 * 60 * 1000;

    private final Gson mGson = new Gson();

    public bfgUAReportingDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE rules (rule_id INTEGER PRIMARY KEY, rule TEXT)");
        db.execSQL("CREATE TABLE sessions (calendar_day INTEGER, period_day INTEGER, start_dtm INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Version 0 with no rules when nothing is stored.
     */
    public bfgUAReportingRules getRules()
    {
        bfgUAReportingRules rules = new bfgUAReportingRules();
        // Stored as a long in meta and narrowed to int here.
        rules.setVersion((int) getMetaLong("rules_version", 0));
        ArrayList<bfgUAReportingRule> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT rule FROM rules ORDER BY rule_id", null))
        {
            while (cursor.moveToNext())
            {
                // Each rule comes back with its runtime fields (enabled, lastReportedDay,
                // repeatCnt) too, because updateRule serialized them under their field names.
                list.add(mGson.fromJson(cursor.getString(0), bfgUAReportingRule.class));
            }
        }
        rules.setRules(list);
        return rules;
    }

    public void setRulesVersion(int version)
    {
        setMetaLong("rules_version", version);
    }

    /**
     * Inserts the rule, or replaces the stored rule with the same id.
     */
    public void updateRule(bfgUAReportingRule rule)
    {
        ContentValues values = new ContentValues();
        values.put("rule_id", rule.getRuleId());
        values.put("rule", mGson.toJson(rule));
        // rule_id is the primary key, so CONFLICT_REPLACE swaps the whole JSON, runtime state
        // included.
        getWritableDatabase().insertWithOnConflict("rules", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 1 on the calendar day of the first launch.
     */
    public int getCalendarDay()
    {
        long first = getFirstLaunchDtm();
        long now = bfgTimeManager.adjustedNowMs();
        TimeZone zone = TimeZone.getDefault();
        // Each instant is shifted by its own local offset before dividing, so the difference
        // counts local midnights: first launch at 23:00 and now at 01:00 the next day gives day 2,
        // though only 2 hours have passed.
        return (int) ((now + zone.getOffset(now)) / MS_PER_DAY - (first + zone.getOffset(first)) / MS_PER_DAY) + 1;
    }

    /**
     * 1 during the first 24 hours after the first launch.
     */
    public int getPeriodDay()
    {
        // Counts whole 24-hour spans: 30 hours after the first launch gives 30 / 24 = 1, plus 1,
        // so day 2.
        return (int) ((bfgTimeManager.adjustedNowMs() - getFirstLaunchDtm()) / MS_PER_DAY) + 1;
    }

    /**
     * The first row of the result, by column name, or null when there is no row.
     */
    public HashMap<String, String> executeQuery(String query)
    {
        HashMap<String, String> row = null;
        try (Cursor cursor = getReadableDatabase().rawQuery(query, null))
        {
            // Only the first row is read, and every value comes back as a string.
            if (cursor.moveToFirst())
            {
                row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        catch (Exception e)
        {
            // A failing query returns null just like an empty result, so the caller cannot tell
            // the two apart.
            bfgLog.e(TAG, "Rule query failed: " + query + ": " + e);
        }
        return row;
    }

    /**
     * Until one is stored, the first launch time of bfgTimeManager.
     */
    public long getFirstLaunchDtm()
    {
        long first = getMetaLong("first_launch_dtm", 0);
        // 0 stands for unset, so a stored 0 also falls back to bfgTimeManager.
        return (first != 0) ? first : bfgTimeManager.sharedInstance().getFirstLaunchDateTime();
    }

    public void setFirstLaunchDtm(long firstLaunchDtmMs)
    {
        setMetaLong("first_launch_dtm", firstLaunchDtmMs);
    }

    public void insertSpecificSessionDay(int calendarDay)
    {
        // Backfills a day: period_day is set equal to calendar_day, and start_dtm to the first
        // launch plus whole days, so day 3 starts at first + 2 × 86,400,000 ms. The int-by-long
        // product is computed in long.
        insertSession(calendarDay, calendarDay, getFirstLaunchDtm() + (calendarDay - 1) * MS_PER_DAY);
    }

    /**
     * Records a session starting now.
     */
    public void insertSessionDay()
    {
        insertSession(getCalendarDay(), getPeriodDay(), bfgTimeManager.adjustedNowMs());
    }

    private void insertSession(int calendarDay, int periodDay, long startDtmMs)
    {
        ContentValues values = new ContentValues();
        values.put("calendar_day", calendarDay);
        values.put("period_day", periodDay);
        values.put("start_dtm", startDtmMs);
        getWritableDatabase().insert("sessions", null, values);
    }

    private long getMetaLong(String key, long withDefault)
    {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE key = ?", new String[] { key }))
        {
            // A missing key gives withDefault.
            return cursor.moveToFirst() ? cursor.getLong(0) : withDefault;
        }
    }

    private void setMetaLong(String key, long value)
    {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // key is the primary key, so setting a key again replaces its value.
        getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
