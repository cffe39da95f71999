/*
 * A Purchase record for the amazon store, built directly from receipt fields rather than parsed
 * from JSON. The constructor fills the inherited item type, SKU and currency, plus its own item
 * string, receipt id, user id and sandbox flag. Order id, package name, purchase time and purchase
 * state stay at their default values.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgAssert;

public class AmazonPurchase extends Purchase {

    private static final String TAG = "AmazonPurchase";

    private String mItemString;
    private String mUserId;
    private boolean mTestTransaction;
    private String mReceiptId;

    public AmazonPurchase(@NonNull String itemType,
                          @NonNull String itemString,
                          @NonNull String sku,
                          @NonNull String receiptId,
                          @NonNull String userId,
                          boolean isSandboxPurchase,
                          @NonNull String currencyCode) {

        // The null checks are chained with &&, so each one runs only while the previous one
        // returned true; the fields below are assigned whatever the checks return.
        if (bfgAssert.isNotNull(itemType,
                                "itemType param cannot be null") &&
            bfgAssert.isNotNull(itemString,
                                "itemString param cannot be null") &&
            bfgAssert.isNotNull(sku,
                                "sku param cannot be null") &&
            bfgAssert.isNotNull(receiptId,
                                "receiptId param cannot be null") &&
            bfgAssert.isNotNull(userId,
                                "userId param cannot be null") &&
            bfgAssert.isNotNull(currencyCode,
                                "currencyCode param cannot be null")) {}

        mItemType = itemType;
        mItemString = itemString;
        mSku = sku;
        mReceiptId = receiptId;
        mTestTransaction = isSandboxPurchase;
        mUserId = userId;
        mCurrencyCode = currencyCode;
    }

    public boolean getTestTransaction() {
        return mTestTransaction;
    }

    @NonNull
    public String getUserId() {
        return mUserId;
    }

    @NonNull
    public String getItemString() {
        return mItemString;
    }

    @NonNull
    public String getReceiptId() {
        return mReceiptId;
    }

    @Override
    @NonNull
    public String toString() {
        // The constructor does not set mReceipt, so only the item string is printed until
        // setReceipt is called. With item "gems" and receipt "R1", the result is "[gems .R1]".
        return (mReceipt==null ? mItemString : "[" + mItemString + " ."  + mReceipt + "]");
    }
}
