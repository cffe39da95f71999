package com.telvator.bfglib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for USER_PRESENT when the app comes to the foreground behind the keyguard; once the
 * user unlocks the device, the application resume goes on with the activity that was resuming (the
 * topmost one, else the game's root activity), so the session starts from it. bfgManagerInternal
 * unregisters it.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Activity activity = bfgManager.sharedInstance().getTopMostViewController();
        if (activity == null)
        {
            activity = bfgManager.getParentViewController();
        }
        ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResumeApplication(activity);
    }
}
