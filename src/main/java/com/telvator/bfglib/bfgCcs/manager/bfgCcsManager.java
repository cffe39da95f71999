package com.telvator.bfglib.bfgCcs.manager;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * The customer care button: shown over an activity, a tap opens the help center.
 */
public class bfgCcsManager {
    private static final String TAG = bfgCcsManager.class.getSimpleName();

    private static bfgCcsManager sSharedInstance;

    // The one button on screen, or null while none is shown.
    private Button mButton;

    public static void initialize() {
        sharedInstance();
    }

    @NonNull
    public static synchronized bfgCcsManager sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgCcsManager();
        }
        return sSharedInstance;
    }

    public void showButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds) {
        showButton(activity, buttonBounds, null);
    }

    /**
     * Shows the button at the bounds, in pixels from the top left of the activity's content. A
     * button shown before, in this or another activity, is removed first.
     */
    public void showButton(@NonNull final Activity activity, @NonNull final bfgRect buttonBounds, @Nullable final String gameLocation) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeButton();
                final Button button = new Button(activity);
                button.setText(R.string.ccs_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bfgLog.debug(TAG, "Support button tapped at " + gameLocation);
                        bfgManager.sharedInstance().showSupport();
                    }
                });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) buttonBounds.width, (int) buttonBounds.height, Gravity.TOP | Gravity.LEFT);
                params.leftMargin = (int) buttonBounds.x;
                params.topMargin = (int) buttonBounds.y;
                activity.addContentView(button, params);
                mButton = button;
            }
        });
    }

    public void hideButton(@NonNull Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeButton();
            }
        });
    }

    public boolean isShowing() {
        return mButton != null;
    }

    private void removeButton() {
        if (mButton != null) {
            ((ViewGroup) mButton.getParent()).removeView(mButton);
            mButton = null;
        }
    }

    /**
     * A square button as wide as widthPercent of the screen width (10 gives a tenth), placed at
     * the start, the middle or the end of the screen on each axis.
     */
    @NonNull
    public static bfgRect createCcsButtonBounds(@NonNull Activity activity, float widthPercent, @NonNull bfgAnchorLocation horizontalAnchor, @NonNull bfgAnchorLocation verticalAnchor) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float size = metrics.widthPixels * widthPercent / 100f;
        return new bfgRect(anchoredPosition(horizontalAnchor, metrics.widthPixels, size), anchoredPosition(verticalAnchor, metrics.heightPixels, size), size, size);
    }

    private static float anchoredPosition(@NonNull bfgAnchorLocation anchor, float screenSize, float size) {
        switch (anchor) {
            case CENTER:
                return (screenSize - size) / 2;
            case MAX:
                return screenSize - size;
            default:
                return 0;
        }
    }
}
