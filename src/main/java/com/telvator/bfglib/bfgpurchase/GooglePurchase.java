/*
 * A Purchase built by parsing a purchase-info JSON string, with the signature kept alongside. The
 * raw JSON is stored as the receipt. Order id, package, SKU, time, state, payload, token and
 * currency are read from it, and toString prints the item type with that raw JSON.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgAssert;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchase extends Purchase {

    private String mDeveloperPayload;
    private String mToken;
    private String mSignature;

    public GooglePurchase(@NonNull String itemType,
                          @NonNull String jsonPurchaseInfo,
                          @NonNull String signature) throws JSONException {

        if (bfgAssert.isNotNull(itemType,
                                "itemType param cannot be null in GooglePurchase") &&
            bfgAssert.isNotNull(jsonPurchaseInfo,
                                "jsonPurchaseInfo param cannot be null in GooglePurchase") &&
            bfgAssert.isNotNull(signature,
                                "signature param cannot be null in GooglePurchase")) {}

        mItemType = itemType;
        mReceipt = jsonPurchaseInfo;

        // Malformed JSON throws JSONException out of the constructor. Absent keys read as "" for
        // strings and 0 for numbers.
        JSONObject json = new JSONObject(mReceipt);
        mOrderId = json.optString("orderId");
        mPackageName = json.optString("packageName");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
        mPurchaseState = json.optInt("purchaseState");
        mDeveloperPayload = json.optString("developerPayload");
        // Prefers "token", then "purchaseToken", then "": {"purchaseToken":"abc"} gives "abc".
        mToken = json.optString("token", json.optString("purchaseToken"));
        // Without a price_currency_code key, the currency is the literal string currencycode.
        mCurrencyCode = json.optString("price_currency_code", "currencycode");

        mSignature = signature;
    }

    @NonNull
    public String getToken() {
        return mToken;
    }

    @Override
    @NonNull
    public String getItemType() {
        return mItemType;
    }

    @NonNull
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @NonNull
    public String getSignature() {
        return mSignature;
    }

    @Override
    @NonNull
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mReceipt;
    }
}
