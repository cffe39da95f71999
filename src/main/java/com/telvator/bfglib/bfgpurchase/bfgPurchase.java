/*
 * Abstract entry point for in-app purchasing. It declares the store operations that a concrete
 * implementation provides, plus the notification names those operations report with. A
 * process-wide instance is reached through sharedInstance. This class never assigns sInstance
 * itself; the field is protected so subclasses can. The private gateway is opened only by
 * initialize, an instance method, so opening it needs an existing instance.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public abstract class bfgPurchase {

    protected static final String TAG = "bfgPurchase";
    private static final Gateway sGateway = new Gateway(bfgPurchase.TAG);

    /**
     * The constants are lowercase, so their name() values are "google", "amazon" and "debug".
     */
    public enum bfgStoreType {
        google,
        amazon,
        debug
    }

    // Purchase-related notifications
    public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
    /**
     * Each notification constant's value equals its own name.
     */
    public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED = "NOTIFICATION_BILLING_INITIALIZE_FAILED";

    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED = "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED";
    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_FAILED = "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED";

    public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
    public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";
    public static final String NOTIFICATION_RESTORE_COMPLETED = "NOTIFICATION_RESTORE_COMPLETED";

    public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";
    public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
    public static final String NOTIFICATION_PURCHASE_NOTALLOWED = "NOTIFICATION_PURCHASE_NOTALLOWED";
    public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
    public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
    public static final String NOTIFICATION_PURCHASE_REVOKED = "NOTIFICATION_PURCHASE_REVOKED";
    public static final String NOTIFICATION_PURCHASE_CANCELLED = "NOTIFICATION_PURCHASE_CANCELLED";

    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_FAILED = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";

    public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";

    public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";

    public static final String kPurchaseKeyPrefix = "PURCHASEKEY-";

    /**
     * Marked volatile, so a value stored by one thread is visible to sharedInstance on another
     * without extra locking.
     */
    protected static volatile bfgPurchase sInstance;

    // Opens the gateway so that sharedInstance() callers may proceed
    public synchronized void initialize() {
        // Synchronized on this instance, so concurrent calls on the same object run one at a time.
        sGateway.open();
    }

    @NonNull
    public static bfgPurchase sharedInstance() throws IllegalStateException {
        sGateway.waitUntilOpen();
        if (sInstance==null) {
            // Logging with wtf and then throwing makes use before setup fail loudly rather than
            // return null, which keeps the NonNull promise.
            bfgLog.wtf(bfgPurchase.TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
            throw new IllegalStateException("bfgManager not initialized!  You must call bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
        }
        return sInstance;
    }

    /**
     * The acquire and restore methods have overloads taking no argument, one product id or a list
     * of ids; canStartPurchase and beginPurchase take no argument or one id.
     */
    public abstract boolean acquireProductInformation();
    public abstract boolean acquireProductInformation(@NonNull List<String> listOfProductIdentifiers);
    public abstract boolean acquireProductInformation(@NonNull String singleProductIdentifier);
    @Nullable
    public abstract Hashtable<String,Object> productInformation(@NonNull String productIdentifier);
    public abstract Hashtable<String,Object> productInformation();
    public abstract boolean canStartPurchase();
    public abstract boolean canStartPurchase(@NonNull String productIdentifier);
    public abstract boolean beginPurchase();
    public abstract boolean beginPurchase(@NonNull String productIdentifier);
    public abstract void restorePurchase();
    public abstract void restorePurchase(@NonNull String productIdentifier);
    public abstract void restorePurchase(@NonNull List<String> listOfProductIdentifiers);
    public abstract String getAppstoreName();
    public abstract void setCurrentUser(@Nullable String userId);
    public abstract void setCurrentUserMarketplace(@Nullable String marketplaceId);
    @Nullable
    public abstract String getCurrentUser();
    public abstract void completePurchase(@NonNull String productIdentifier);
    public abstract void consumePurchase(@NonNull String productIdentifier);
    public abstract void defineConsumableSKUs(@Nullable Set<String> consumableSkus);
    public abstract void finishPurchase(@Nullable String productIdentifier);
    @Nullable
    public abstract PublicInventory getVolatileInventory();
    public abstract boolean postCurrentInventory();
    /**
     * setupService is the only service lifecycle method that takes an Activity. The start, resume,
     * stop and cleanup calls take no arguments, and only startUsingService returns a boolean.
     */
    public abstract void setupService(@NonNull Activity activity);
    public abstract void resumeUsingService();
    public abstract void stopUsingService();
    public abstract boolean startUsingService();
    public abstract void cleanupService();

    /**
     * The base returns false for every request code, result code and intent, including a null
     * intent.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Subclasses should override this method if they need to handle this.
        return false;
    }
}
