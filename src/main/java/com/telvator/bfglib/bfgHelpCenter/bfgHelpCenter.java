package com.telvator.bfglib.bfgHelpCenter;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Opens the support pages.
 */
public class bfgHelpCenter {
    @NonNull
    public static bfgHelpCenter getInstance() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showHelpCenterLandingPage(@NonNull Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
