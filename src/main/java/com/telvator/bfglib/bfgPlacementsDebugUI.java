/*
 * Shows the placement debug dialog over the top activity, as a DialogFragment when the activity
 * supports fragments and as a plain AlertDialog otherwise.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgPlacementsDebugUI
{
    private static final String TAG = bfgPlacementsDebugUI.class.getSimpleName();

    static public void requestPlacementHandlingUserInput(String placementName)
    {
        Activity topViewController = bfgManager.sharedInstance().getTopMostViewController();
        // With no top activity, nothing is shown.
        if (null != topViewController)
        {
            // DialogFragment.show throws IllegalStateException if called after the activity has
            // saved its state; it is caught here, logged, and the dialog is dropped.
            try
            {
                if (topViewController instanceof FragmentActivity)
                {
                    DialogFragment dlg = bfgPlacementsDebugDialogFragment.newInstance(placementName);
                    dlg.show(((FragmentActivity) topViewController).getSupportFragmentManager(), "tag");
                }
                else
                {
                    AlertDialog dlg = bfgPlacementsDebugDialogFragment.createAlertDialogWithPlacement(placementName, topViewController);
                    if (null!= dlg)
                    {
                        dlg.show();
                    }
                }
            }
            catch(IllegalStateException e)
            {
                bfgLog.e(TAG, "Exception thrown trying to display the debug Placement: " + e);
            }
        }
    }
}
