package com.telvator.bfglib;

import android.support.v4.app.FragmentActivity;
import android.os.Bundle;

/**
 * Base class of the SDK's own activities. Each lifecycle step is reported to bfgManager, so that
 * it knows when the app comes to the foreground and when it goes to the background.
 */
public class bfgActivity extends FragmentActivity
{
    /**
     * The SDK's activities leave sign-in to bfgManager, so there is nothing here to switch off.
     */
    public void setEnableRave(boolean enableRave)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bfgManager.activityCreated(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        bfgManager.start(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bfgManager.resume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        bfgManager.pause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        bfgManager.stop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        bfgManager.activityFinished(this);
    }
}
