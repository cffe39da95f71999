package com.telvator.bfglib;

import android.support.annotation.NonNull;

/**
 * Sends the device's ids and details to the server.
 */
public class bfgUDIDManager
{
    @NonNull
    public static bfgUDIDManager sharedInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Called off the main thread on each application resume.
     */
    public void sendDeviceInfoParameters()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
