/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which no
 * package registry serves. It holds only the types and members that this project calls.
 */
package com.amazon.device.iap.model;

/**
 * Proof that the user bought a product.
 */
public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mCanceled = canceled;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public String toString() {
        return "Receipt(receiptId=" + mReceiptId + ", sku=" + mSku + ", productType=" + mProductType
                + ", canceled=" + mCanceled + ")";
    }
}
