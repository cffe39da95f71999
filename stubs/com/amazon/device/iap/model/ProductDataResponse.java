/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which no
 * package registry serves. It holds only the types and members that this project calls.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final Map<String, Product> mProductData;
    private final Set<String> mUnavailableSkus;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        mRequestStatus = requestStatus;
        mProductData = productData;
        mUnavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    /**
     * @return the found products by sku, never null
     */
    public Map<String, Product> getProductData() {
        return mProductData;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }
}
