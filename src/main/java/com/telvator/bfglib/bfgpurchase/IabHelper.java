/*
 * startSetup binds to the billing service and marks setup done once the service confirms support
 * for in-app items. Every other operation first calls checkSetupDone, which throws until that has
 * happened or after dispose. queryInventoryAsync and consumeAsync do their service calls in
 * runAsync and post the results back through mMainHandler. launchPurchaseFlow records one listener
 * and request code, and handleActivityResult matches the returned result against them. It then
 * checks the result and the signature and calls finishPurchaseFlow, which clears the flow and
 * posts the outcome.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Google Play in-app billing service: binds to it, queries the inventory, runs the
 * purchase flow and consumes purchases. Results arrive through the listener interfaces below, on
 * the main thread. A purchase reaches its listener as a success only when its signature matches
 * the app's licence key.
 */
public abstract class IabHelper {

    private static final String TAG = "IabHelper";
    /**
     * Passed as the API version in every call to the billing service.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own result codes are negative, which keeps them apart from the service codes
     * used here, 0 and 3.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_PURCHASE_EXCEPTION = -1011;

    /**
     * Called from onServiceConnected, or directly inside startSetup when the bind itself fails.
     */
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

    private final Context mContext;
    private final String mBase64PublicKey;
    /**
     * Every query, consume and purchase result is posted through this handler, so those listeners
     * run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private ServiceConnection mServiceConnection;
    /**
     * Volatile because the connection callbacks write it while callers on other threads read it in
     * checkSetupDone.
     */
    @Nullable
    private volatile IInAppBillingService mService;
    /**
     * True only after the service has answered 0 to isBillingSupported; dispose clears it.
     */
    private volatile boolean mSetupDone = false;
    /**
     * Guarded by this, together with mPurchaseListener; a non-null listener means a purchase flow
     * is running, and this holds its request code.
     */
    private int mPurchaseRequestCode;
    @Nullable
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's licence key, used to check purchase signatures
     */
    public IabHelper(@NonNull Context context, @NonNull String base64PublicKey) {
        // The application context keeps the binding independent of whichever activity created the
        // helper.
        mContext = context.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service and reports whether in-app billing is supported.
     *
     * @param restart drop an existing connection and bind again
     */
    public void startSetup(@NonNull final OnIabSetupFinishedListener listener, boolean restart) {
        // Disposing first unbinds the old connection before mServiceConnection is replaced;
        // otherwise the old binding would lose its only reference.
        if (restart) {
            dispose();
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, and that case is reported as billing
                // unavailable (3).
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                        : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                // Any answer other than 0 leaves setup undone, so later operations throw
                // IllegalStateException.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing is not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true, but checkSetupDone also requires a service and so refuses
                // until the service reconnects.
                mService = null;
            }
        };
        // setPackage restricts the bind to a service inside this app's own package.
        Intent serviceIntent = new Intent(InAppBillingService.BIND_ACTION).setPackage(mContext.getPackageName());
        if (!mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mServiceConnection = null;
            // When the bind fails, the listener is called at once, on the caller's thread, and no
            // connection is kept for dispose to unbind.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean hasService() {
        return mService != null;
    }

    /**
     * Unbinds from the billing service; setup must run again before further operations.
     */
    public void dispose() {
        // The flags are cleared before unbinding, so checkSetupDone refuses new operations
        // straight away.
        mSetupDone = false;
        mService = null;
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    /**
     * Reads the owned purchases, whose signatures must match the key, and with querySkuDetails the
     * details of the owned products and of moreSkus.
     *
     * @throws IllegalStateException when the operation cannot be accepted now
     */
    public void queryInventoryAsync(final boolean querySkuDetails, @Nullable final List<String> moreSkus,
                                    @NonNull final QueryInventoryFinishedListener listener) {
        // Checked on the caller's thread, so a missing setup throws to the caller rather than
        // inside the worker. The captured service is used even if mService is cleared later.
        final IInAppBillingService service = checkSetupDone("queryInventory");
        runAsync(new Runnable() {
            @Override
            public void run() {
                GoogleInventory inventory = new GoogleInventory();
                int response;
                try {
                    // Owned purchases are read first; product details are asked for only when that
                    // succeeded and querySkuDetails is set.
                    response = queryPurchases(service, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, inventory, moreSkus);
                    }
                } catch (JSONException | RuntimeException e) {
                    // Any JSON or runtime failure in the service calls or in parsing becomes
                    // -1002, so the listener is still called.
                    bfgLog.e(TAG, "Bad answer while querying the inventory", e);
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                // A failed query hands the listener null, never a partly filled inventory.
                final GoogleInventory found = result.isSuccess() ? inventory : null;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, found);
                    }
                });
            }
        });
    }

    private int queryPurchases(@NonNull IInAppBillingService service, @NonNull GoogleInventory inventory) throws JSONException {
        String continuationToken = null;
        do {
            // Owned purchases come in pages; each later call passes the token from the previous
            // page.
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists pair by index: signature i belongs to purchase i.
            for (int i = 0; i < purchases.size(); i++) {
                if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                    inventory.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
                } else {
                    // An unmatched signature drops only that purchase; the query as a whole still
                    // succeeds.
                    bfgLog.w(TAG, "Ignoring an owned purchase whose signature does not match: " + purchases.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(@NonNull IInAppBillingService service, @NonNull GoogleInventory inventory,
                                @Nullable List<String> moreSkus) throws JSONException {
        // Owned SKUs come first, then each extra SKU not already listed. For example, owned [a]
        // with moreSkus [a, b] asks for [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about, the service is not called and the query counts as successful.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        if (!details.containsKey("DETAILS_LIST")) {
            int response = details.getInt("RESPONSE_CODE");
            // A nonzero service code is passed on unchanged; a 0 without a details list becomes
            // -1002.
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Opens the store's purchase screen; its answer comes back through handleActivityResult.
     *
     * @throws IllegalStateException when the operation cannot be accepted now
     */
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull String sku, int requestCode,
                                   @NonNull OnIabPurchaseFinishedListener listener, @NonNull String extraData) {
        IInAppBillingService service = checkSetupDone("launchPurchaseFlow");
        // The check and the set happen under one lock, so a second launch throws while the first
        // flow's listener is still pending.
        synchronized (this) {
            if (mPurchaseListener != null) {
                throw new IllegalStateException("A purchase flow is already running.");
            }
            mPurchaseListener = listener;
            mPurchaseRequestCode = requestCode;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Each failure path goes through finishPurchaseFlow, which clears the listener so
                // a new flow can start.
                finishPurchaseFlow(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The store's answer comes to the activity's onActivityResult with this requestCode,
            // which must be passed on to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (android.content.IntentSender.SendIntentException e) {
            finishPurchaseFlow(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RuntimeException e) {
            bfgLog.e(TAG, "Exception while launching the purchase flow", e);
            finishPurchaseFlow(new IabResult(IABHELPER_PURCHASE_EXCEPTION, "Exception while launching the purchase flow."), null);
        }
    }

    /**
     * @return true when requestCode belongs to the running purchase flow and was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        synchronized (this) {
            // Returns false for results that are not this flow's, so the caller can handle them;
            // the lock is released before finishing because finishPurchaseFlow takes it again.
            if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
                return false;
            }
        }
        if (data == null) {
            finishPurchaseFlow(new IabResult(IABHELPER_UNKNOWN_ERROR, "Null data in purchase activity result."), null);
            return true;
        }
        // A missing code counts as 0, so RESULT_OK with data and a signature but no code can still
        // succeed.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // The order matters: a cancel wins over any code. Then a non-OK result or a nonzero code
        // keeps that code, or becomes -1008 when the code is 0. Then missing data, then the
        // signature, then parsing are checked.
        if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchaseFlow(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            finishPurchaseFlow(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_ERROR, "Problem purchasing item."), null);
        } else if (purchaseData == null || signature == null) {
            finishPurchaseFlow(new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data or signature missing."), null);
        } else if (!verifyPurchase(purchaseData, signature)) {
            finishPurchaseFlow(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
        } else {
            try {
                finishPurchaseFlow(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new GooglePurchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (JSONException e) {
                finishPurchaseFlow(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Ends the running purchase flow and tells its listener on the main thread, after the caller
     * has returned.
     */
    private void finishPurchaseFlow(@NonNull final IabResult result, @Nullable final GooglePurchase purchase) {
        // The listener is taken and cleared under the lock. Posting it means it runs after this
        // call returns, and a new flow can be launched from inside it.
        final OnIabPurchaseFinishedListener listener;
        synchronized (this) {
            listener = mPurchaseListener;
            mPurchaseListener = null;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * @throws IllegalStateException when the operation cannot be accepted now
     */
    public void consumeAsync(@NonNull final GooglePurchase purchase, @NonNull final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = checkSetupDone("consume");
        runAsync(new Runnable() {
            @Override
            public void run() {
                String token = purchase.getToken();
                // An empty token gives -1007 without calling the service; otherwise the service's
                // consume code becomes the result.
                final IabResult result = token.isEmpty() ? new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token.")
                        : new IabResult(service.consumePurchase(API_VERSION, mContext.getPackageName(), token), "Consumed " + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    /**
     * Runs an operation off the main thread.
     *
     * @throws IllegalStateException when the operation cannot be taken
     */
    protected abstract void runAsync(@NonNull Runnable operation);

    @NonNull
    private IInAppBillingService checkSetupDone(@NonNull String operation) {
        // mService is read once into a local, so the null check and the returned service are the
        // same value even if a disconnect happens in between.
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            throw new IllegalStateException("In-app billing is not set up; cannot " + operation + ".");
        }
        return service;
    }

    /**
     * @return true when signature is the SHA1withRSA signature of signedData by the licence key
     */
    boolean verifyPurchase(@NonNull String signedData, @NonNull String signature) {
        try {
            // The key is decoded on each call. A bad key, bad Base64 or a missing algorithm makes
            // the check return false, so the purchase is treated as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the purchase JSON exactly as received, taken as UTF-8 bytes.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            bfgLog.e(TAG, "Purchase signature could not be checked", e);
            return false;
        }
    }
}
