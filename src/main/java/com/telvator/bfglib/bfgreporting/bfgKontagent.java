package com.telvator.bfglib.bfgreporting;

import android.net.Uri;
import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Sends game custom events to Kontagent, while the "kontagent" setting holds a key and its time
 * window is open. Delivery goes through bfgKTCustomEventManager; the server is the setting
 * "kontagent_serverdomain".
 */
public class bfgKontagent
{
    private static final String TAG = "bfgKontagent";

    private static class bfgKontagent_SingletonWrapper
    {
        static final bfgKontagent INSTANCE = new bfgKontagent();
    }

    public static bfgKontagent sharedInstance()
    {
        return bfgKontagent_SingletonWrapper.INSTANCE;
    }

    private bfgKontagent()
    {
    }

    /**
     * Creates the instance; the settings are read on each call, as the startup settings may change
     * them.
     */
    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sharedInstance();
    }

    public boolean isEnabled()
    {
        Hashtable<String, Object> settings = vendorSettings(bfgSettings.BFG_SETTING_KONTAGENT);
        return (settings != null) && !TextUtils.isEmpty((String) settings.get("api_key1")) && isInsideWindow(settings);
    }

    /**
     * Queues the event for delivery; returns false when it cannot be queued.
     */
    public static boolean logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
    {
        Hashtable<String, Object> settings = vendorSettings(bfgSettings.BFG_SETTING_KONTAGENT);
        if ((name == null) || (data == null) || (settings == null))
        {
            return false;
        }

        Uri.Builder url = Uri.parse(bfgSettings.getString("kontagent_serverdomain", "https://api.kontagent.example")).buildUpon()
                .appendEncodedPath("api/v1/" + Uri.encode((String) settings.get("api_key1")) + "/evt/")
                .appendQueryParameter("s", Long.toString(bfgManager.sharedInstance().userID()))
                .appendQueryParameter("n", name);
        appendIfPresent(url, "v", value);
        appendIfPresent(url, "l", level);
        appendIfPresent(url, "st1", details1);
        appendIfPresent(url, "st2", details2);
        appendIfPresent(url, "st3", details3);
        url.appendQueryParameter("data", new Gson().toJson(data));

        bfgKTCustomEventManager.writeKontagentEventToDatabase(url.build().toString());
        bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
        return true;
    }

    /**
     * The vendor's table from the startup settings, or null.
     */
    static Hashtable<String, Object> vendorSettings(String vendor)
    {
        Object settings = bfgSettings.get(vendor);
        return (settings instanceof Hashtable) ? (Hashtable<String, Object>) settings : null;
    }

    /**
     * True when now lies between start_datetime and end_datetime; a missing bound leaves that
     * side open, and a bound that does not parse closes the window.
     */
    static boolean isInsideWindow(Hashtable<String, Object> settings)
    {
        SimpleDateFormat format = new SimpleDateFormat(bfgTimeManager.BFGDateTimeFormatStringRFC3339, Locale.US);
        long now = bfgTimeManager.adjustedNowMs();
        try
        {
            String start = (String) settings.get("start_datetime");
            String end = (String) settings.get("end_datetime");
            return ((start == null) || (format.parse(start).getTime() <= now))
                    && ((end == null) || (now <= format.parse(end).getTime()));
        }
        catch (ParseException e)
        {
            bfgLog.e(TAG, "Invalid time window: " + settings);
            return false;
        }
    }

    private static void appendIfPresent(Uri.Builder url, String key, Object value)
    {
        if ((value != null) && !TextUtils.isEmpty(value.toString()))
        {
            url.appendQueryParameter(key, value.toString());
        }
    }
}
