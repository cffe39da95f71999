/*
 * Debug dialog asking what to do for a named placement, with In App Purchase and Dismiss buttons
 * that only log. newInstance stores the name in the fragment arguments, onCreate reads it back,
 * and onCreateDialog builds the dialog and fixes its font size when it is shown.
 * createAlertDialogWithPlacement builds the same dialog without a fragment, for hosts that cannot
 * use one.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgPlacementsDebugDialogFragment extends DialogFragment
{

    public static final String TAG = "bfgPlacementsDebug";
    /**
     * Arguments key for the placement name; fragment arguments are restored when Android
     * re-creates the fragment, unlike constructor parameters.
     */
    protected static final String FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME = "FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME";
    protected String mPlacementName;

    /**
     * Create the fragment through this method: onCreate reads the name from the arguments set here
     * and needs them to be present.
     */
    public static bfgPlacementsDebugDialogFragment newInstance(String placementName)
    {
        Bundle createArgs = new Bundle();
        createArgs.putString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME, placementName);
        bfgPlacementsDebugDialogFragment new_instance = new bfgPlacementsDebugDialogFragment();
        new_instance.setArguments(createArgs);
        return new_instance;
    }

    /**
     * Subclasses can override these two handlers to act on a tap; the base versions only log.
     */
    protected void handlePositiveButton()
    {
        bfgLog.i(TAG, "Positive button tapped.");
    }

    protected void handleNegativeButton()
    {
        bfgLog.i(TAG, "Negative button tapped.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mPlacementName = args.getString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity());
        alert_builder.setMessage("Choose action for placement " + mPlacementName);
        alert_builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handlePositiveButton();
            }
        });
        alert_builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleNegativeButton();
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog dialog = alert_builder.create();

        // Applies bfgAlertUtils.fixFontSize to the dialog each time it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                bfgAlertUtils.fixFontSize(getActivity(), (AlertDialog)dialog);
            }
        });
        return dialog;
    }

    /**
     * Fragment-free twin of onCreateDialog for activities that are not a FragmentActivity. Its
     * buttons log directly and never call the overridable handlers.
     */
    static public final AlertDialog createAlertDialogWithPlacement(String placementName, final Activity context)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);
        alert_builder.setMessage("Choose action for placement " + placementName);
        alert_builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bfgLog.i(TAG, "Positive button tapped.");
            }
        });
        alert_builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bfgLog.i(TAG, "Negative button tapped.");
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog dialog = alert_builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                bfgAlertUtils.fixFontSize(context, (AlertDialog) dialog);
            }
        });
        return dialog;
    }
}
