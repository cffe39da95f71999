package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for USER_PRESENT when the app comes to the foreground behind the keyguard; once the
 * user unlocks the device, the application resume goes on. bfgManagerInternal unregisters it.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
