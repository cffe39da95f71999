package com.telvator.bfglib.bfgCcs.manager;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

/**
 * The customer care button: shown over an activity, a tap opens the help center.
 */
public class bfgCcsManager {
    public static void initialize() {
        throw new UnsupportedOperationException("not written yet");
    }

    @NonNull
    public static bfgCcsManager sharedInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds, @Nullable String gameLocation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void hideButton(@NonNull Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isShowing() {
        throw new UnsupportedOperationException("not written yet");
    }

    @NonNull
    public static bfgRect createCcsButtonBounds(@NonNull Activity activity, float widthPercent, @NonNull bfgAnchorLocation horizontalAnchor, @NonNull bfgAnchorLocation verticalAnchor) {
        throw new UnsupportedOperationException("not written yet");
    }
}
