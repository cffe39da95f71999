/*
 * Shows modal alert dialogs and sets their text to one fixed size. showCustomAlert posts to the UI
 * thread of the manager's safe parent activity, then builds a non-cancelable dialog with a single
 * OK button on whichever activity is top-most at that moment; showGenericErrorAlert only supplies
 * a resource message to it. The fixFontSize pair, one for the framework and one for the
 * support-library AlertDialog, resize title, message and buttons, and the showWithFixedSizeText
 * pair call them right after show(). Argument checks go through bfgAssert, which only logs, so a
 * failed check makes a method return quietly.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;

public class bfgAlertUtils {
    private static final String TAG = bfgAlertUtils.class.getSimpleName();

    /**
     * A null title passes through to showCustomAlert, giving a dialog without a title bar; a null
     * listener means OK only dismisses.
     */
    public static void showGenericErrorAlert(@Nullable final String title, @Nullable final DialogInterface.OnClickListener listener) {
        String message = bfgUtils.getStringFromRes("generic_error_dialogue");
        showCustomAlert(title, message, listener);
    }

    public static void showCustomAlert(@Nullable final String title, @NonNull final String message, @Nullable final DialogInterface.OnClickListener listener) {
        // Stops before posting anything when message is null or bfgManager is not initialized,
        // because the runnable reads the manager's activities.
        if (!bfgAssert.isNotNull(message, "message param cannot be null in showCustomAlert") ||
                !bfgAssert.isTrue(bfgManager.isInitialized(), "bfgManager must be initialized before calling showCustomAlert")) {
            return;
        }

        bfgManager.sharedInstance().getSafeParentViewController().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strAccept = bfgUtils.getStringFromRes("ok");

                Activity topActivity = bfgManager.sharedInstance().getTopMostViewController();
                // Read inside the runnable, at run time; a null top activity drops the alert with
                // only an error log, so the listener is never called.
                if (topActivity == null) {
                    bfgLog.e(TAG, "Top Most View Controller is null, cannot display alert.");
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
                // Back and outside taps cannot close it, so the OK button is the user's only way
                // out.
                builder.setCancelable(false);
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(strAccept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int id) {
                        if (!bfgAssert.isNotNull(dialog, "Unable to dismiss custom dialog. Dialog Interface cannot be null")) {
                            return;
                        }
                        // Dismisses first, then hands the same dialog and button id to the
                        // caller's listener.
                        dialog.dismiss();
                        if (listener != null) { listener.onClick(dialog, id); }
                    }
                });

                AlertDialog alertView = builder.create();
                // Title-bar removal must be requested before show(), so it sits between create()
                // and show().
                if (title == null) {
                    alertView.requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
                alertView.setOwnerActivity(topActivity);
                alertView.show();
            }
        });
    }

    /**
     * show() must come first: the alert's title, message and button views exist only once it is
     * shown, so resizing earlier finds none. Off the UI thread it logs and neither shows nor
     * resizes.
     */
    public static void showWithFixedSizeText(@NonNull Activity activity, @NonNull AlertDialog dialog) {
        if (!bfgAssert.isNotNull(activity, "activity param cannot be null") ||
                !bfgAssert.isNotNull(dialog, "dialog param cannot be null in showWithFixedSizeText")) {
            return;
        }

        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "showWithFixedSizeText must be called from the UI thread");
            return;
        }

        dialog.show();
        bfgAlertUtils.fixFontSize(activity, dialog);
    }

    /**
     * Every view found gets R.integer.medium_text_size in dip, e.g. a value of 18 makes title,
     * message and buttons 18dip; absent views, such as an unused neutral button, are skipped.
     */
    public static void fixFontSize(@NonNull Activity activity, @NonNull AlertDialog dialog) {
        if (!bfgAssert.isNotNull(activity, "activity param cannot be null in fixFontSize") ||
                !bfgAssert.isNotNull(dialog, "dialog param cannot be null in fixFontSize")) {
            return;
        }

        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "fixFontSize must be called from the UI thread");
            return;
        }

        int textSize = activity.getResources().getInteger(R.integer.medium_text_size);

        // The title view has no public id constant, so its id is looked up by name in the android
        // package.
        int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = (TextView)dialog.getWindow().findViewById(alertTitleId);
        if (alertTitle != null) {
            alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        TextView message = (TextView)dialog.getWindow().findViewById(android.R.id.message);
        if (message != null) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeBtn != null) {
            negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        Button neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralBtn != null) {
            neutralBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    public static void showWithFixedSizeText(@NonNull Activity activity, @NonNull android.support.v7.app.AlertDialog dialog) {
        if (!bfgAssert.isNotNull(activity, "activity param cannot be null in showWithFixedSizeText") ||
                !bfgAssert.isNotNull(dialog, "dialog param cannot be null in showWithFixedSizeText")) {
            return;
        }

        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "showWithFixedSizeText must be called from the UI thread");
            return;
        }

        dialog.show();
        bfgAlertUtils.fixFontSize(activity, dialog);
    }

    /**
     * Same steps as the framework overload but on the support-library type, which is unrelated to
     * it; changes to one copy need repeating in the other.
     */
    public static void fixFontSize(@NonNull Activity activity, @NonNull android.support.v7.app.AlertDialog dialog) {
        if (!bfgAssert.isNotNull(activity, "activity param cannot be null in fixFontSize") ||
                !bfgAssert.isNotNull(dialog, "dialog param cannot be null in fixFontSize")) {
            return;
        }

        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "fixFontSize must be called from the UI thread");
            return;
        }

        int textSize = activity.getResources().getInteger(R.integer.medium_text_size);

        int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        TextView alertTitle = (TextView)dialog.getWindow().findViewById(alertTitleId);
        if (alertTitle != null) {
            alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        TextView message = (TextView)dialog.getWindow().findViewById(android.R.id.message);
        if (message != null) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeBtn != null) {
            negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        Button neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralBtn != null) {
            neutralBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }
}
