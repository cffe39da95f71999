/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which no
 * package registry serves. It holds only the types and members that this project calls. It is a
 * plain billing service that answers unpaid: one local user, products from the catalogue asset
 * store_catalogue.json, no purchases owned, and every buy fails without a receipt.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the purchasing service. Each request returns its id at once; the answer goes to
 * the registered PurchasingListener later, on the main thread.
 */
public final class PurchasingService {

    /**
     * The stand-in is never a live store.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData LOCAL_USER = new UserData("local-user", "US");
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static Context sContext;
    private static PurchasingListener sListener;

    private PurchasingService() { }

    public static void registerListener(Context context, PurchasingListener listener) {
        sContext = context.getApplicationContext();
        sListener = listener;
    }

    public static RequestId getUserData() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER));
            }
        });
        return new RequestId();
    }

    public static RequestId getProductData(Set<String> skus) {
        final Map<String, Product> found = new HashMap<>();
        final Set<String> unavailable = new HashSet<>(skus);
        JSONArray catalogue = InAppBillingService.readCatalogue(sContext);
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject entry = catalogue.optJSONObject(i);
            String sku = entry.optString("productId");
            if (unavailable.remove(sku)) {
                found.put(sku, new Product(sku, ProductType.valueOf(entry.optString("type", "CONSUMABLE")),
                        entry.optString("price"), entry.optString("title"), entry.optString("description")));
            }
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
            }
        });
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, LOCAL_USER, null));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        LOCAL_USER, new ArrayList<Receipt>(), false));
            }
        });
        return requestId;
    }

    /**
     * Nothing is ever delivered unpaid, so there is nothing to fulfil.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }
}
