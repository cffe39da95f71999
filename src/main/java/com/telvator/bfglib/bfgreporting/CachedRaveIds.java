package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.core.RaveUser;

/**
 * Keeps the most recent Rave IDs with whether each user was a guest or authenticated, so they are
 * known before Rave is initialized.
 */
public class CachedRaveIds
{
    private static final CachedRaveIds sInstance = new CachedRaveIds();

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
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @return the Rave ID of the user before the current one, or null if none is known
     */
    public String getPriorRaveId()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isPriorGuest()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCurrentAuthenticated()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Makes the user's Rave ID the current one.
     */
    public void setNewRaveId(RaveUser user)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
