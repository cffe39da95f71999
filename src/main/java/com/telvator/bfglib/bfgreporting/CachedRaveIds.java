package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.bfgManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the most recent Rave IDs with whether each user was a guest or authenticated, so they are
 * known before Rave is initialized. The list is kept in preferences, newest first, each ID once.
 */
public class CachedRaveIds
{
    private static final CachedRaveIds sInstance = new CachedRaveIds();
    private static final String ID = "id";
    private static final String STATE = "state";

    private CachedRaveIds()
    {
    }

    public static CachedRaveIds getInstance()
    {
        return sInstance;
    }

    /**
     * @return the Rave ID of the current user, or null if none is known
     */
    public String getCurrentRaveId()
    {
        return entry(0, ID);
    }

    /**
     * @return the Rave ID of the user before the current one, or null if none is known
     */
    public String getPriorRaveId()
    {
        return entry(1, ID);
    }

    public boolean isPriorGuest()
    {
        return RaveUser.RaveUserState.GUEST.name().equals(entry(1, STATE));
    }

    /**
     * The state of the current ID follows the live Rave user while it has that ID, so a guest who
     * signs in and keeps the ID counts as authenticated.
     */
    public synchronized boolean isCurrentAuthenticated()
    {
        RaveUser user = MidaLor.isInitialized() ? MidaLor.getCurrentUser() : null;
        if (user != null && user.getRaveId().equals(getCurrentRaveId()) && !user.getAccountState().name().equals(entry(0, STATE)))
        {
            setNewRaveId(user);
        }
        return RaveUser.RaveUserState.AUTHENTICATED.name().equals(entry(0, STATE));
    }

    /**
     * Makes the user's Rave ID the current one.
     */
    public synchronized void setNewRaveId(RaveUser user)
    {
        SharedPreferences prefs = prefs();
        if (prefs == null)
        {
            return;
        }
        JSONArray ids = load(prefs);
        JSONArray updated = new JSONArray();
        try
        {
            updated.put(new JSONObject().put(ID, user.getRaveId()).put(STATE, user.getAccountState().name()));
            for (int i = 0; i < ids.length() && updated.length() < bfgRave.MAX_CACHED_IDS; i++)
            {
                if (!user.getRaveId().equals(ids.getJSONObject(i).optString(ID)))
                {
                    updated.put(ids.getJSONObject(i));
                }
            }
        }
        catch (JSONException e)
        {
            return;
        }
        prefs.edit().putString(bfgRave.CACHED_RAVE_IDS_KEY, updated.toString()).apply();
    }

    private synchronized String entry(int index, String field)
    {
        SharedPreferences prefs = prefs();
        JSONObject entry = prefs == null ? null : load(prefs).optJSONObject(index);
        return entry == null ? null : entry.optString(field, null);
    }

    private static JSONArray load(SharedPreferences prefs)
    {
        try
        {
            return new JSONArray(prefs.getString(bfgRave.CACHED_RAVE_IDS_KEY, "[]"));
        }
        catch (JSONException e)
        {
            return new JSONArray();
        }
    }

    /**
     * The base context once the SDK is set up, else the context Rave was started with; null
     * before both.
     */
    private static SharedPreferences prefs()
    {
        Context context = bfgManager.isInitialized() ? bfgManager.getBaseContext() : MidaLor.getManager().getMediator().getContext();
        return context == null ? null : context.getSharedPreferences(bfgRave.RAVE_PREFS, Context.MODE_PRIVATE);
    }
}
