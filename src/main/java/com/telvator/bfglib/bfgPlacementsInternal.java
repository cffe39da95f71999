package com.telvator.bfglib;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bfgPlacements singleton. It hands each logged placement to the registered providers, and
 * holds placements back while another SDK screen suppresses them.
 */
public class bfgPlacementsInternal extends bfgPlacements {
    private static final bfgPlacementsInternal sInstance = new bfgPlacementsInternal();
    private static final List<PlacementProvider> sProviders = new ArrayList<>();
    // Deferred placements by name, oldest first; a name deferred again keeps its first place.
    private static final Map<String, PlacementProvider> sDeferred = new LinkedHashMap<>();
    private static boolean sSuppressed = false;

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
        if (requiresGdprConsent) {
            sInstance.setSuppressPlacement(true);
        }
    }

    public static void registerProvider(@NonNull PlacementProvider provider) {
        synchronized (sProviders) {
            if (!sProviders.contains(provider)) {
                sProviders.add(provider);
            }
        }
    }

    public static boolean placementsAreSuppressed() {
        synchronized (sDeferred) {
            return sSuppressed;
        }
    }

    /**
     * Keeps a suppressed placement, to be logged again with the provider once placements are no
     * longer suppressed.
     */
    public static void deferPlacement(@NonNull String placementName, @NonNull PlacementProvider provider) {
        synchronized (sDeferred) {
            if (!sDeferred.containsKey(placementName)) {
                sDeferred.put(placementName, provider);
            }
        }
    }

    public static boolean getDebugMode() {
        return bfgSettings.getBoolean("placementDebugMode", false);
    }

    public static void onResume(@NonNull Activity activity) {
        for (PlacementProvider provider : providers()) {
            provider.onResume(activity);
        }
        replayDeferredPlacements();
    }

    public static void onPause(@NonNull Activity activity) {
        for (PlacementProvider provider : providers()) {
            provider.onPause();
        }
    }

    @Override
    public void logPlacement(@NonNull String placementName) {
        for (PlacementProvider provider : providers()) {
            if (provider.isEnabled()) {
                provider.logPlacement(placementName);
            }
        }
    }

    @Override
    public void setSuppressPlacement(boolean suppress) {
        synchronized (sDeferred) {
            sSuppressed = suppress;
        }
        replayDeferredPlacements();
    }

    private static List<PlacementProvider> providers() {
        synchronized (sProviders) {
            return new ArrayList<>(sProviders);
        }
    }

    /**
     * Logs each deferred placement again with its provider, unless placements are suppressed.
     */
    private static void replayDeferredPlacements() {
        Map<String, PlacementProvider> deferred;
        synchronized (sDeferred) {
            if (sSuppressed || sDeferred.isEmpty()) {
                return;
            }
            deferred = new LinkedHashMap<>(sDeferred);
            sDeferred.clear();
        }
        for (Map.Entry<String, PlacementProvider> entry : deferred.entrySet()) {
            entry.getValue().logPlacement(entry.getKey());
        }
    }
}
