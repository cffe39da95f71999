package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * State and hooks shared by the store implementations, and the factory that picks the store.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase {

    protected static final Object sAcquireProductInfoLock = new Object();

    /**
     * Lowercased "iap_default_product_id" setting, or null when it is not defined.
     */
    @Nullable
    protected String mDefaultProductId;
    /**
     * Product id to a Hashtable<String, String> of its store information.
     */
    protected Hashtable<String, Object> mProductInformation = new Hashtable<>();
    @Nullable
    protected String mCurrentUserId;
    @Nullable
    protected String mCurrentUserMarketplace;
    /**
     * Product ids whose information is asked for again once the device is back online.
     */
    private final List<String> mProductInfoRetryIds = new ArrayList<>();

    bfgPurchaseInternal() {
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        if (mDefaultProductId != null) {
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Creates the store named by appStore ("google" or "amazon", any case; anything else is
     * Google) as the shared instance and opens it to sharedInstance callers.
     */
    public static synchronized void initialize(@Nullable String appStore) {
        if (bfgStoreType.amazon.name().equalsIgnoreCase(appStore)) {
            sInstance = new bfgPurchaseAmazon();
        } else {
            sInstance = new bfgPurchaseGoogle();
        }
        sInstance.initialize();
    }

    /**
     * Requests the information of the default product.
     */
    @Override
    public boolean acquireProductInformation() {
        if (mDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        }
        return acquireProductInformation(mDefaultProductId);
    }

    @Nullable
    @Override
    public String getCurrentUser() {
        return mCurrentUserId;
    }

    /**
     * Remembers the ids and requests their information again once the device is back online.
     */
    protected void registerForProductInfoRetry(@NonNull List<String> productIds) {
        synchronized (mProductInfoRetryIds) {
            for (String productId : productIds) {
                if (!mProductInfoRetryIds.contains(productId)) {
                    mProductInfoRetryIds.add(productId);
                }
            }
        }
        NSNotificationCenter.AddObserver(this, "notification_product_info_retry", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
    }

    /**
     * Once a connectivity change finds the device online, requests the waiting ids.
     */
    public void notification_product_info_retry(@Nullable NSNotification notification) {
        if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
            return;
        }
        List<String> pending;
        synchronized (mProductInfoRetryIds) {
            pending = new ArrayList<>(mProductInfoRetryIds);
            mProductInfoRetryIds.clear();
        }
        NSNotificationCenter.RemoveObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        if (!pending.isEmpty()) {
            acquireProductInformation(pending);
        }
    }

    public abstract boolean _beginPurchase(@NonNull String productId);

    @NonNull
    public abstract String getSupportURL();

    /**
     * Store hook for Amazon product data; other stores ignore it.
     */
    public void onProductInfoRetrieved(@NonNull Product product) {
    }

    /**
     * Store hook for an Amazon purchase response; other stores ignore it.
     */
    public void onPurchaseTaskComplete(@NonNull PurchaseResponse purchaseResponse) {
    }

    /**
     * Store hook for an Amazon purchase updates response; other stores ignore it.
     */
    public void onPurchaseUpdatesTaskComplete(@NonNull PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
