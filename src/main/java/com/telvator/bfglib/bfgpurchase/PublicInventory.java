package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A store's product details and owned purchases, keyed by product id. The game reads it; only the
 * purchase classes change it. All methods are thread-safe.
 *
 * @param <P> the store's purchase type
 */
public class PublicInventory<P extends Purchase> {

    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private final Map<String, P> mPurchases = new HashMap<>();

    public synchronized boolean hasDetails(@NonNull String sku) {
        return mSkuDetails.containsKey(sku);
    }

    @Nullable
    public synchronized SkuDetails getSkuDetails(@NonNull String sku) {
        return mSkuDetails.get(sku);
    }

    /**
     * @return a copy of the product ids that have details
     */
    @NonNull
    public synchronized Set<String> getSkuDetailsKeySet() {
        return new HashSet<>(mSkuDetails.keySet());
    }

    @Nullable
    public synchronized P getPurchase(@NonNull String sku) {
        return mPurchases.get(sku);
    }

    /**
     * @return a copy of the owned product ids
     */
    @NonNull
    public synchronized List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchases.keySet());
    }

    synchronized void addSkuDetails(@NonNull SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    /**
     * A null purchase is ignored.
     */
    synchronized void addPurchase(@Nullable P purchase) {
        if (purchase != null) {
            mPurchases.put(purchase.getSku(), purchase);
        }
    }

    synchronized void erasePurchase(@NonNull String sku) {
        mPurchases.remove(sku);
    }

    synchronized void eraseAllPurchases() {
        mPurchases.clear();
    }
}
