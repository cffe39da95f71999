package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Client of the Google Play in-app billing service: binds to it, queries the inventory, runs the
 * purchase flow and consumes purchases. Results arrive through the listener interfaces below.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, GoogleInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, GooglePurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    /**
     * @param base64PublicKey the app's licence key, used to check purchase signatures
     */
    public IabHelper(@NonNull Context context, @NonNull String base64PublicKey) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Binds to the billing service and reports whether in-app billing is supported.
     *
     * @param restart drop an existing connection and bind again
     */
    public void startSetup(@NonNull OnIabSetupFinishedListener listener, boolean restart) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasService() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @throws IllegalStateException when the operation cannot be accepted now
     */
    public void queryInventoryAsync(boolean querySkuDetails, @Nullable List<String> moreSkus,
                                    @NonNull QueryInventoryFinishedListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @throws IllegalStateException when the operation cannot be accepted now
     */
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull String sku, int requestCode,
                                   @NonNull OnIabPurchaseFinishedListener listener, @NonNull String extraData) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @return true when requestCode belongs to the running purchase flow and was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @throws IllegalStateException when the operation cannot be accepted now
     */
    public void consumeAsync(@NonNull GooglePurchase purchase, @NonNull OnConsumeFinishedListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
