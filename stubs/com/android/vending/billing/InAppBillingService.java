/*
 * Stand-in for the Google Play in-app billing service (version 3), which no package registry
 * serves: a plain local service that answers unpaid. Its products come from the catalogue asset
 * store_catalogue.json; nobody owns anything, every buy ends cancelled and nothing can be consumed.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class InAppBillingService extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public IBinder onBind(Intent intent) {
        return new UnpaidBilling(this);
    }

    /**
     * The store catalogue: a JSON array of products with productId, price, price_amount_micros,
     * price_currency_code, title and description; an empty one when the asset is missing.
     */
    public static JSONArray readCatalogue(Context context) {
        try (InputStream in = context.getAssets().open("store_catalogue.json"); Scanner text = new Scanner(in, "UTF-8")) {
            return new JSONArray(text.useDelimiter("\\A").next());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static final class UnpaidBilling extends Binder implements IInAppBillingService {
        private final Context mContext;

        UnpaidBilling(Context context) {
            mContext = context.getApplicationContext();
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Every API version and item type is answered as supported here, while the real
            // service can answer that billing is unavailable.
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<>();
            JSONArray catalogue = readCatalogue(mContext);
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject product = catalogue.optJSONObject(i);
                // The type argument is ignored here, so every asked product of the catalogue is
                // listed, while the real service lists only products of the asked type.
                if (asked != null && asked.contains(product.optString("productId"))) {
                    details.add(product.toString());
                }
            }
            Bundle answer = answer(RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // No BUY_INTENT is put in the bundle, while the real service gives one with code 0 for
            // an item that can be bought.
            return answer(RESULT_USER_CANCELED);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = answer(RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }

        private static Bundle answer(int responseCode) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", responseCode);
            return answer;
        }
    }
}
