/*
 * Tracks how the device reaches the network in a single static status that callers read through
 * connectivityForInternetConnection. startMonitoringConnectivity computes the first status and
 * registers one shared receiver for connectivity broadcasts. Each broadcast goes through onReceive
 * to updateConnectivity, which maps the active network's type to a status constant and posts a
 * notification only when the status changes. The static methods are synchronized on the class, so
 * reads and updates of the status are serialized.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgConnectivity extends BroadcastReceiver
{
    private static final String TAG = bfgConnectivity.class.getSimpleName();

    /**
     * Status values; a connected network of any type other than Wi-Fi, Ethernet or mobile, and any
     * disconnected state, map to BFG_NETWORK_NOT_REACHABLE.
     */
    public static final int BFG_NETWORK_NOT_REACHABLE = 0;
    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;
    public static final int BFG_NETWORK_REACHABLE_VIA_ETHERNET = 3;

    public static final String BFG_CONNECTIVITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    // MARK: Private Members
    private static int sConnectivityStatus = BFG_NETWORK_NOT_REACHABLE;
    /**
     * Non-null only between a start and a stop, which is how a second registration is detected.
     */
    @Nullable private static bfgConnectivity sConnectivityReceiver = null;

    public static synchronized int connectivityForInternetConnection()
    {
        return sConnectivityStatus;
    }

    // Start receiver for connectivity
    public static synchronized void startMonitoringConnectivity(@NonNull Context context)
    {
        bfgLog.debug(TAG, "STARTUP: startMonitoringConnectivity called");

        if (bfgAssert.isNotNull(context, "context param cannot be null in startMonitoringConnectivity"))
        {
            final IntentFilter reachabilityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            // A repeated start is ignored, so only one receiver is registered and the status is
            // not recomputed.
            if (sConnectivityReceiver != null)
            {
                bfgLog.w(TAG, "STARTUP: startMonitoringConnectivity skipped - already initialized");
            }
            else
            {
                // Initial connectivity state
                updateConnectivity(context, false);

                // The status is set before registering, so readers see a real value before the
                // first broadcast; if it differs from the stored value, a change notification is
                // posted at startup.
                sConnectivityReceiver = new bfgConnectivity();
                context.registerReceiver(sConnectivityReceiver, reachabilityFilter);

                bfgLog.debug(TAG, "STARTUP: startMonitoringConnectivity completed");
            }
        }
    }

    // Stop reachability observer
    public static synchronized void stopMonitoringConnectivity(@NonNull Context context) {
        if (bfgAssert.isNotNull(context, "context param cannot be null in stopMonitoringConnectivity")) {
            // Clearing the receiver lets a later start register again. The last status is kept,
            // not reset. Before a start, or after a stop, there is no receiver to unregister.
            if (sConnectivityReceiver != null) {
                context.unregisterReceiver(sConnectivityReceiver);
            }
            sConnectivityReceiver = null;
        }
    }

    // MARK: Util
    // Determine reachability and notify listeners
    private static synchronized void updateConnectivity(@NonNull Context context, final boolean isNotConnected)
    {
        if (bfgAssert.isNotNull(context, "Unable to update connectivity. Context cannot be null"))
        {
            // Query the active network
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (manager != null)
            {
                networkInfo = manager.getActiveNetworkInfo();
            }

            // Defaults to not reachable; the broadcast's no-connectivity flag overrides even a
            // network that reports itself connected.
            int newStatus = BFG_NETWORK_NOT_REACHABLE;
            if (!isNotConnected && networkInfo != null && networkInfo.isConnected())
            {
                final int networkType = networkInfo.getType();
                final boolean isWifiNetwork = (networkType == ConnectivityManager.TYPE_WIFI);
                final boolean isEthernet = (networkType == ConnectivityManager.TYPE_ETHERNET);
                final boolean isMobileNetwork = (networkType == ConnectivityManager.TYPE_MOBILE);
                if (isWifiNetwork)
                {
                    newStatus = BFG_NETWORK_REACHABLE_VIA_WIFI;
                }
                else if (isEthernet)
                {
                    newStatus = BFG_NETWORK_REACHABLE_VIA_ETHERNET;
                }
                else if (isMobileNetwork)
                {
                    newStatus = BFG_NETWORK_REACHABLE_VIA_WWAN;
                }
            }

            // Example: a change from Wi-Fi to mobile moves the status from 1 to 2 and posts
            // BFG_CONNECTIVITY_CHANGED_NOTIFICATION, while a repeated Wi-Fi broadcast leaves it at
            // 1 and posts nothing.
            if (newStatus != sConnectivityStatus)
            {
                sConnectivityStatus = newStatus;
                if (NSNotificationCenter.defaultCenter() != null) {
                    NSNotificationCenter.defaultCenter().postNotification(
                            NSNotification.notificationWithName(BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null), 0);
                } else {
                    bfgLog.w(TAG, "Unable to notify - default notification center null");
                }
            }
            else
            {
                bfgLog.debug(TAG, "Ignoring connectivity update - did not change");
            }
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent)
    {
        // A null intent, a null action or any other action leaves the status untouched.
        if (bfgAssert.isNotNull(intent, "Unable to update Connectivity. Null intent received.")
                && bfgAssert.isNotNull(intent.getAction(),
                "Unable to update Connectivity. Intent action cannot be null.")
                && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // The extra defaults to false when absent, which leaves the decision to the
            // active-network query.
            final boolean isNotConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            updateConnectivity(context, isNotConnected);
        }
    }
}
