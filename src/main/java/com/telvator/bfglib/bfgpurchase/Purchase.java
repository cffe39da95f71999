/*
 * Abstract record of one purchase, shared by the store-specific subclasses, whose constructors
 * fill the protected fields. Session id, server transaction time, price strings, price double,
 * database index, currency and receipt can be changed later through setters. Each setter taking an
 * object assigns only when bfgAssert.isNotNull returns true, so a null argument leaves the earlier
 * value in place.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;

public abstract class Purchase {

    /**
     * Changed only through setDatabaseIndex, which does no range check; it is 0 until then.
     */
    protected int mDatabaseIndex;
    protected String mReceipt;
    protected String mItemType;
    protected String mOrderId;
    protected String mPackageName;
    protected String mSku;
    protected long mPurchaseTime;
    protected int mPurchaseState;
    protected String mPlaySessionId;
    protected String mServerTxTime;
    protected String mPrice;
    protected String mPriceMicros;
    protected String mCurrencyCode;
    /**
     * Boxed so that null can mean no price has been set; getPriceDouble returns null until
     * setPriceDouble assigns a value.
     */
    protected Double mPriceDouble;

    @Nullable
    public Double getPriceDouble() {
        return mPriceDouble;
    }

    public void setPriceDouble(@NonNull Double priceDouble) {
        if(bfgAssert.isNotNull(priceDouble, "priceDouble param cannot be null in setPriceDouble")){
            mPriceDouble = priceDouble;
        }
    }

    @NonNull
    public String getItemType() {
        return mItemType;
    }

    @Nullable
    public String getOrderId() {
        return mOrderId;
    }

    @Nullable
    public String getPackageName() {
        return mPackageName;
    }

    @NonNull
    public String getSku() {
        return mSku;
    }

    @Nullable
    public String getPlaySessionId() {
        return mPlaySessionId;
    }

    public void setPlaySessionId(@NonNull String sessionId) {
        if (bfgAssert.isNotNull(sessionId,"sessionId param cannot be null")) {
            mPlaySessionId = sessionId;
        }
    }

    @Nullable
    public String getServerTxTime() {
        return mServerTxTime;
    }

    public void setServerTxTime(@NonNull String serverTxTime) {
        if (bfgAssert.isNotNull(serverTxTime,"serverTxTime param cannot be null")) {
            mServerTxTime = serverTxTime;
        }
    }

    @Nullable
    public String getPrice() {
        return mPrice;
    }

    public void setPrice(@NonNull String price) {
        if (bfgAssert.isNotNull(price,"price param cannot be null")) {
            mPrice = price;
        }
    }

    @Nullable
    public String getPriceMicros() {
        return mPriceMicros;
    }

    public void setPriceMicros(@NonNull String priceMicros) {
        if (bfgAssert.isNotNull(priceMicros,"priceMicros param cannot be null")) {
            mPriceMicros = priceMicros;
        }
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public int getDatabaseIndex() {
        return mDatabaseIndex;
    }

    public void setDatabaseIndex(int dbIndex) {
        mDatabaseIndex = dbIndex;
    }

    /**
     * Both shown subclasses set the currency in their constructors; GooglePurchase falls back to a
     * placeholder string when the JSON has no currency.
     */
    @NonNull
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(@NonNull String currencyCode) {
        if (bfgAssert.isNotNull(currencyCode,"currencyCode param cannot be null")) {
            mCurrencyCode = currencyCode;
        }
    }

    @Nullable
    public String getReceipt() {
        return mReceipt;
    }

    public void setReceipt(@NonNull String receipt) {
        if (bfgAssert.isNotNull(receipt,"receipt param cannot be null")) {
            mReceipt = receipt;
        }
    }

    /**
     * Declared abstract so that every concrete subclass must supply its own text form.
     */
    @Override
    @NonNull
    public abstract String toString();
}
