/*
 * Stand-in for the Google Play in-app billing service (version 3), which no package registry
 * serves. It holds only the calls that IabHelper makes; InAppBillingService is the plain local
 * service that answers them.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The billing service as IabHelper sees it once bound. Answers carry "RESPONSE_CODE" (0 is OK).
 */
public interface IInAppBillingService extends IInterface {

    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /**
     * @return 0 when the item type is supported
     */
    int isBillingSupported(int apiVersion, String packageName, String type);

    /**
     * @param skusBundle "ITEM_ID_LIST": the product ids asked for
     * @return "DETAILS_LIST": one JSON text per product found
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    /**
     * @return "BUY_INTENT": the PendingIntent of the store's purchase screen, when the code is 0
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /**
     * @return "INAPP_PURCHASE_DATA_LIST" and "INAPP_DATA_SIGNATURE_LIST" of the owned products,
     * and "INAPP_CONTINUATION_TOKEN" while more follow
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    final class Stub {
        private Stub() { }

        /**
         * @return the service behind a binder from bindService, or null when there is none
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
