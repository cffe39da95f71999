package com.telvator.bfglib;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * The bfgPlacements singleton. It hands each logged placement to the registered providers, and
 * holds placements back while another SDK screen suppresses them.
 */
public class bfgPlacementsInternal extends bfgPlacements {
    private static final bfgPlacementsInternal sInstance = new bfgPlacementsInternal();

    /**
     * Shows or handles placements, such as interstitials.
     */
    public interface PlacementProvider {
        boolean isPresenting();
        void logPlacement(String name);
        void onResume(Activity resumingActivity);
        void onPause();
        boolean isEnabled();
    }

    private bfgPlacementsInternal() { }

    @NonNull
    public static bfgPlacementsInternal sharedInstance() {
        return sInstance;
    }

    /**
     * Placements start suppressed when the player still has to answer the consent policies.
     */
    public static void initialize(boolean requiresGdprConsent) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void registerProvider(@NonNull PlacementProvider provider) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean placementsAreSuppressed() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Keeps a suppressed placement, to be logged again with the provider once placements are no
     * longer suppressed.
     */
    public static void deferPlacement(@NonNull String placementName, @NonNull PlacementProvider provider) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean getDebugMode() {
        return bfgSettings.getBoolean("placementDebugMode", false);
    }

    public static void onResume(@NonNull Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onPause(@NonNull Activity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void logPlacement(@NonNull String placementName) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void setSuppressPlacement(boolean suppress) {
        throw new UnsupportedOperationException("not written yet");
    }
}
