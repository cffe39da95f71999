/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which no
 * package registry serves. It holds only the types and members that this project calls.
 */
package com.amazon.device.iap.model;

/**
 * The signed-in store user and the country of the marketplace.
 */
public final class UserData {
    private final String mUserId;
    private final String mMarketplace;

    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * @return an ISO 3166 country code such as "US"
     */
    public String getMarketplace() {
        return mMarketplace;
    }

    /**
     * @return the user id
     */
    @Override
    public String toString() {
        return mUserId;
    }
}
