/*
 * Deprecated connectivity helpers: reachabilityForInternetConnection forwards to bfgConnectivity,
 * and startMonitoringConnectivity registers an instance for connectivity-change broadcasts. The
 * instance's onReceive is empty.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;

@Deprecated
public class bfgReachability extends BroadcastReceiver {
    public static final String BFG_REACHABILITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";
    /**
     * bfgRating compares the result of reachabilityForInternetConnection with the value 0 here.
     */
    public static final int BFG_NETWORK_NOT_REACHABLE = 0;
    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;
    private static final String TAG = bfgReachability.class.getSimpleName();

    @Deprecated
    public static int reachabilityForInternetConnection() {
        return bfgConnectivity.connectivityForInternetConnection();
    }

    @Deprecated
    @Nullable
    public static bfgReachability startMonitoringConnectivity(@NonNull Context context) {
        bfgReachability reachability = null;

        // When the check fails, null is returned and nothing is registered; otherwise the caller
        // holds the registered receiver.
        if (bfgAssert.isNotNull(context, "context param cannot be null in startMonitoringConnectivity")) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            reachability = new bfgReachability();
            context.registerReceiver(reachability, filter);
        }
        return reachability;
    }

    @Deprecated
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
    }
}
