/*
 * Parses one product's JSON once, in the constructor, into six immutable strings that the getters
 * return unchanged; malformed JSON text throws JSONException, so no half-built object is returned.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one product, read from its JSON. A key missing from the JSON reads as "".
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;
    private final String mPriceMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(@NonNull String itemType, @NonNull String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        // An absent productId yields "", and PublicInventory.addSkuDetails would then store these
        // details under the key "".
        mSku = json.optString("productId");
        mPrice = json.optString("price");
        // Micros stay as text and are not converted, e.g. a price of 0.99 arrives as "990000".
        mPriceMicros = json.optString("price_amount_micros");
        mCurrencyCode = json.optString("price_currency_code");
        mTitle = json.optString("title");
        mDescription = json.optString("description");
    }

    @NonNull
    public String getSku() {
        return mSku;
    }

    @NonNull
    public String getPrice() {
        return mPrice;
    }

    @NonNull
    public String getPriceMicros() {
        return mPriceMicros;
    }

    @NonNull
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }
}
