/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which no
 * package registry serves. It holds only the types and members that this project calls.
 */
package com.amazon.device.iap.model;

/**
 * A product of the store catalogue. The price is text in the marketplace's currency, such as
 * "$0.99".
 */
public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public Product(String sku, ProductType productType, String price, String title, String description) {
        mSku = sku;
        mProductType = productType;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
