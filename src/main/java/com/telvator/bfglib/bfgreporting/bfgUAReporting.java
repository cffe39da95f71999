package com.telvator.bfglib.bfgreporting;

import android.app.Activity;

/**
 * Records each session day and runs the UA reporting rules at the start of a play session.
 */
public class bfgUAReporting
{
    public static void sessionStarted(Activity activity)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
