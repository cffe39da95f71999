/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which no
 * package registry serves. It holds only the types and members that this project calls.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

/**
 * Entry point of the purchasing service. Each request returns its id at once; the answer goes to
 * the registered PurchasingListener later.
 */
public final class PurchasingService {

    /**
     * The stand-in is never a live store.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private PurchasingService() { }

    public static void registerListener(Context context, PurchasingListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RequestId getUserData() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RequestId getProductData(Set<String> skus) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RequestId purchase(String sku) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        throw new UnsupportedOperationException("not written yet");
    }
}
