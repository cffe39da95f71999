package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

/**
 * Amazon Appstore product details and owned purchases.
 */
public class AmazonInventory extends PublicInventory<AmazonPurchase> {

    /**
     * Removes the owned purchase of productId if it is a consumable.
     *
     * @return true when a consumable purchase was removed
     */
    synchronized boolean eraseConsumablePurchase(@NonNull String productId) {
        AmazonPurchase purchase = getPurchase(productId);
        if (purchase == null || !"CONSUMABLE".equals(purchase.getItemType())) {
            return false;
        }
        erasePurchase(productId);
        return true;
    }
}
