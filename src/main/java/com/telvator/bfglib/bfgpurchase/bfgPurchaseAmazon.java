/*
 * Adapts the Amazon in-app purchasing service to the shared purchase interface of its superclass.
 * setupService stores an activity, and startUsingService registers a purchasing observer whose
 * callbacks feed product data, purchase responses and purchase updates back into the on... methods
 * here. Product details are kept in mProductInformation keyed by lowercased sku. Purchases sent by
 * completePurchase are tracked in mActivePurchases as sku to request id and removed when the
 * matching response arrives. Skus being restored sit in mActiveRestores, which blocks buying them.
 * Results reach callers as posted notifications and inventory changes rather than return values,
 * and setupService must run before startUsingService, which must run before any restore.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseAmazon extends bfgPurchaseInternal {

    private static final String TAG = bfgPurchaseAmazon.class.getSimpleName();
    /**
     * Set only by setupService, and only for a non-null activity; startUsingService hands it to
     * both the observer and registerListener, so setupService has to come first.
     */
    private Activity mActivity;
    //add a reference to the Observer class to receive callbacks from IAP
    @Nullable
    private bfgPurchasingObserver mObserver = null;

    // A HashMaps of skus to their associated amazon request
    private Hashtable<String, String> mActivePurchases = new Hashtable<>();
    /**
     * Skus with a restore in flight. canStartPurchase refuses these skus; entries leave one at a
     * time as matching receipts restore, or all at once when the last update batch clears the set.
     */
    private Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds purchases and sku details built from store callbacks; getVolatileInventory returns
     * this same object, so callers see later updates.
     */
    private AmazonInventory mInventory = new AmazonInventory();

    /**
     * Read from settings once, at construction; it stays null when the setting is absent, and
     * every no-argument overload then logs an error.
     */
    @Nullable
    private String mAmazonDefaultProductId = bfgSettings.getString("iap_default_product_id", null);

    public static final String appstoreName = "Amazon";

    /*package*/ bfgPurchaseAmazon() {
        // Lowercased so it matches the keys onProductInfoRetrieved stores in mProductInformation.
        if (mAmazonDefaultProductId != null) {
            mAmazonDefaultProductId = mAmazonDefaultProductId.toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Linear scan that returns the first key whose value equals find, or null when nothing matches
     * or an argument fails its assert; Hashtable iteration order is unspecified if two keys share
     * a value. Used to map a response's request id back to its sku: with {"gem_pack" -> "req-1"},
     * finding "req-1" returns "gem_pack".
     */
    @Nullable
    public static String findKeyForValue(@NonNull Hashtable<String, String> table,
                                         @NonNull String find) {
        if (bfgAssert.isNotNull(table, "table parameter cannot be null in findKeyForValue") &&
                bfgAssert.isNotNull(find, "find parameter cannot be null in findKeyForValue")) {
            Set<String> keySet = table.keySet();
            Iterator<String> it = keySet.iterator();
            String key;
            String value;
            while (it.hasNext()) {
                key = it.next();
                value = table.get(key);
                // Hashtable rejects null values, so value here is never null.
                if (value.equals(find)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * @param activity The current activity used for the Amazon purchasing service
     */
    @Override
    public void setupService(@NonNull Activity activity) {
        // A null activity is only reported by the assert, and any previously stored activity is
        // kept.
        if (bfgAssert.isNotNull(activity, "activity parameter cannot be null in setupService")) {
            mActivity = activity;
        }
    }

    @Override
    public boolean startUsingService() {
        // Each call builds a new observer and registers it, replacing the one that restorePurchase
        // uses.
        mObserver = new bfgPurchasingObserver(mActivity);

        PurchasingService.registerListener(mActivity, mObserver);
        bfgLog.debug(TAG, "SandBox Mode is: " + PurchasingService.IS_SANDBOX_MODE);
        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onSdkAvailable();
        return true;
    }

    @Override
    public void resumeUsingService() {
        //Request the most current information about the user in case the Amazon user has changed
        PurchasingService.getUserData();
    }

    @Override
    public void stopUsingService() {

    }

    @Override
    public void cleanupService() {

    }

    /**
     * Wraps the id in a one-element list, so the result is whatever the list overload returns.
     */
    @Override
    public boolean acquireProductInformation(@NonNull String productId) {
        boolean retval = false;
        if (bfgAssert.isNotNull(productId, "productId parameter cannot be null in acquireProductInformation(String)")) {
            List<String> productIds = new ArrayList<>();
            productIds.add(productId);
            retval = acquireProductInformation(productIds);
        }
        return retval;
    }

    @Override
    public boolean acquireProductInformation(@NonNull List<String> productIds) {
        boolean retval = false;
        if (bfgAssert.isNotNull(productIds, "productIds parameter cannot be null in acquireProductInformation(List)")) {
            // When offline the ids go to the superclass retry registration and the method returns
            // false without contacting the store.
            if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
                registerForProductInfoRetry(productIds);
            } else {
                // Ensure only one response at a time:
                synchronized (sAcquireProductInfoLock) {
                    Set<String> skuSet = new HashSet<>();
                    // Duplicate ids collapse in the set; any exception while copying is logged and
                    // returns false without sending a request.
                    try {
                        for (String productId : productIds) {
                            skuSet.add(productId);
                        }
                    } catch (Exception e) {
                        bfgLog.e(TAG, e.getMessage());
                        return retval;
                    }

                    // Asynchronous: true means the request was sent, not that data arrived; each
                    // product comes back through onProductInfoRetrieved.
                    PurchasingService.getProductData(skuSet);
                    retval = true;
                }
            }
        }
        return retval;
    }

    @Override
    @Nullable
    public Hashtable<String, Object> productInformation() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        // The stored value is the Hashtable of price, title and description built in
        // onProductInfoRetrieved, cast to the declared type.
        return (Hashtable) mProductInformation.get(mAmazonDefaultProductId);
    }

    @Override
    @Nullable
    public Hashtable<String, Object> productInformation(@NonNull String productId) {
        if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in productInformation")) {
            return null;
        }
        // Lowercased to match how onProductInfoRetrieved keys the table, so "Gem_Pack" and
        // "gem_pack" find the same entry.
        return (Hashtable) mProductInformation.get(productId.toLowerCase(Locale.getDefault()));
    }

    @Override
    public boolean canStartPurchase() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        } else {
            return canStartPurchase(mAmazonDefaultProductId);
        }
    }
    /**
     * Checks run in order: non-null id, connectivity, a known user, non-empty id, no restore in
     * flight for the id, product info loaded. The first false result wins, and only the last four
     * report through logPurchaseError. For "Gem_Pack" with a user set but no info stored under
     * "gem_pack", the method returns false at the product-information check.
     */
    @Override
    public boolean canStartPurchase(@NonNull String productId) {
        if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in canStartPurchase")) {
            return false;
        }
        //check if connectivity exists for purchasing
        if (bfgConnectivity.connectivityForInternetConnection() == 0) {
            bfgLog.d(TAG, "The device is not connected to the internet.");
            return false;
        }

        // mCurrentUserId is set through setCurrentUser; without it the store cannot attribute the
        // purchase.
        if (mCurrentUserId == null) {
            bfgLog.d(TAG, "No user currently logged into the Amazon client.");
            bfgReporting.sharedInstance().logPurchaseError(17, -1, 1, "", productId);
            return false;
        }

        if (TextUtils.isEmpty(productId)) {
            bfgReporting.sharedInstance().logPurchaseError(18, -1, 1, "", productId);
            bfgLog.e(TAG, "Invalid product id, cannot start purchase.");
            return false;
        }

        // Lowercased only after the empty check, so the restore and product-info lookups use the
        // same key form as the stored tables.
        productId = productId.toLowerCase(Locale.getDefault());

        // Check active restores, only allow purchase once restore is complete for this product
        if (mActiveRestores.contains(productId)) {
            bfgLog.d(TAG, "bfgPurchase is actively restoring " + productId);
            bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", productId);
            return false;
        }

        //We need to have product information for our product before allowing purchases
        if (!mProductInformation.containsKey(productId)) {
            bfgLog.d(TAG, "No product information for " + productId);
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productId);
            return false;
        }

        bfgLog.d(TAG, "Can purchase: " + productId);
        return true;
    }

    @Override
    public boolean beginPurchase() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        } else {
            return beginPurchase(mAmazonDefaultProductId);
        }
    }

    /**
     * Does not contact the store itself: once canStartPurchase passes, the lowercased id goes to
     * bfgVerificationAmazon, and true only means that hand-off happened.
     */
    @Override
    public boolean beginPurchase(@NonNull String productId) {
        // do these checks to make sure the product is valid since there is no ask user layer
        if (!canStartPurchase(productId)) {
            bfgLog.e(TAG, "beginPurchase aborted: canStartPurchase returned false.");
        } else {
            productId = productId.toLowerCase(Locale.getDefault());
            // No ask user layer here, so hand the product straight to verification.
            bfgVerificationAmazon.sharedInstance().start(productId);
            return true;
        }
        return false;
    }

    /**
     * Runs no checks; it always posts the ask-user notification with the lowercased id and returns
     * true.
     */
    @Override
    public boolean _beginPurchase(@NonNull String productId) {
        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.PostNotification(msg, 0);
        return true;
    }

    public boolean isPurchaseActive() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        return isPurchaseActive(mAmazonDefaultProductId);
    }

    /**
     * Looks the id up lowercased, as completePurchase stores it.
     */
    public boolean isPurchaseActive(@NonNull String productId) {
        // A null id fails the assert and counts as not active.
        if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in isPurchaseActive")) {
            return false;
        }
        // Check our hash map for any outstanding purchases.
        return mActivePurchases.containsKey(productId.toLowerCase(Locale.getDefault()));
    }

    @Override
    public void restorePurchase() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        restorePurchase(mAmazonDefaultProductId);
    }

    @Override
    public void restorePurchase(@NonNull String productId) {
        if (bfgAssert.isNotNull(productId, "productId parameter cannot be null in restorePurchase")) {
            List<String> productIds = new ArrayList<>();
            productIds.add(productId);
            restorePurchase(productIds);
        }
    }

    /**
     * An empty list does nothing. If any id is already restoring, the whole call returns without
     * marking any of the others; otherwise every id is marked before a single updates request is
     * sent.
     */
    @Override
    public void restorePurchase(@NonNull List<String> productIds) {
        if (bfgAssert.isNotNull(productIds, "productIds param cannot be null in restorePurchase")) {
            if (productIds.size() == 0) {
                return;
            }

            // Verify that the given productIds are not already being restored
            for (String productId : productIds) {
                if (mActiveRestores.contains(productId)) {
                    return;
                }
            }

            for (String productId : productIds) {
                mActiveRestores.add(productId);
            }

            // One request covers all marked ids; results arrive in onPurchaseUpdatesTaskComplete
            // and onPurchaseUpdatesLastBatchProcessed.
            mObserver.initiatePurchaseUpdatesRequest(true);
        }
    }

    @Override
    public void consumePurchase(@NonNull String productId) {
        if (bfgAssert.isNotNull(productId, "productId parameter cannot be null in consumePurchase")) {

            String action = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
            // Success is reported only when the inventory actually erased a consumable purchase
            // for this id; an unknown id yields the failed notification.
            if (mInventory != null && mInventory.eraseConsumablePurchase(productId)) {
                action = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
            }

            NSNotification msg = NSNotification.notificationWithName(action, productId);
            NSNotificationCenter.PostNotification(msg, 0);
        }
    }

    /**
     * Set productId to null to use the default productId
     */
    @Override
    public void completePurchase(@Nullable String productId) {
        // Sends the real store purchase request. On success it records sku to request id so
        // onPurchaseTaskComplete can find the sku, then posts the started notification; otherwise
        // it reports an error and posts the failed notification, whose object is null when neither
        // an id nor a default exists.
        boolean bRequestSucceeded = false;
        String requestId = null;
        if ((productId == null) && (mAmazonDefaultProductId == null)) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        } else {
            if (productId == null) {
                productId = mAmazonDefaultProductId;
            }
            if (canStartPurchase(productId)) {
                productId = productId.toLowerCase(Locale.getDefault());
                // The request id is kept in string form, the same form onPurchaseTaskComplete
                // compares against.
                requestId = PurchasingService.purchase(productId).toString();
                if (requestId != null) {
                    bRequestSucceeded = true;
                } else {
                    bRequestSucceeded = false;
                }
            }
        }

        NSNotification msg;
        if (bRequestSucceeded) {
            msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
            mActivePurchases.put(productId, requestId);
        } else {
            bfgReporting.sharedInstance().logPurchaseError(8, -1, 4, "", productId);
            msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
        }
        NSNotificationCenter.PostNotification(msg, 0);
    }

    /**
     * Only drops local tracking of an outstanding request; nothing is sent to the store. The id
     * must match the stored key exactly, and unknown ids are ignored.
     */
    public void cancelPurchase(@NonNull String productID) {
        if (bfgAssert.isNotNull(productID, "productID parameter cannot be null in cancelPurchase") &&
                (mActivePurchases != null) && (mActivePurchases.containsKey(productID))) {
            mActivePurchases.remove(productID);
        }
    }


    /**
     * Only item type, receipt id and sku go into the JSON; createAmazonPurchaseFromReceipt stores
     * the result as the purchase's receipt string.
     */
    protected String receiptToJSON(@NonNull Receipt receipt) throws JSONException {
        JSONObject oReceipt = new JSONObject();
        oReceipt.put("itemType", receipt.getProductType());
        oReceipt.put("receiptId", receipt.getReceiptId());
        oReceipt.put("sku", receipt.getSku());
        return oReceipt.toString();
    }

    @NonNull
    @Override
    public String getCurrentUser() {
        // Falls back to the last user id saved by setCurrentUser, or to an empty string when none
        // was ever saved.
        return mCurrentUserId != null ? mCurrentUserId : (String)bfgSettings.get("iap_amzn_user_id", "");
    }

    @Override
    public void setCurrentUser(@Nullable String userId) {
        // Every call clears the inventory, even when the same user is set again, because purchases
        // belong to the previous user.
        mCurrentUserId = userId;

        if (mInventory != null) {
            mInventory.eraseAllPurchases();
        }

        //Check to ensure the userId isn't null
        if (userId != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", userId), 0);
            bfgSettings.set("iap_amzn_user_id", userId);
            bfgSettings.write();
        }

    }

    @Override
    public void setCurrentUserMarketplace(@Nullable String userMarketplace) {
        mCurrentUserMarketplace = userMarketplace;
    }

    @Override
    public void defineConsumableSKUs(@Nullable Set<String> consumableSKUs) {
        // Intentionally empty for the amazon build.
    }

    @Override
    public void finishPurchase(@Nullable String sku) {
        // Intentionally empty for the amazon build.
    }

    @Override
    public boolean postCurrentInventory() {
        // Intentionally empty for the amazon build.
        return true;
    }

    /**
     * Called from startUsingService once the bfgPurchasingObserver is registered,
     * to broadcast that billing has been initialized.
     */
    public void onSdkAvailable() {
         NSNotification notification =
            NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
         NSNotificationCenter.defaultCenter().postNotification(notification, 0);

        bfgLog.d(TAG, "BFG SDK - Purchase setup successful");
    }

    /**
     * Process the data in these objects and store relevant product information.
     */
    @Override
    public void onProductInfoRetrieved(@NonNull final Product product) {
        if (product == null) {
            bfgLog.e(TAG, "Product is null, cannot add to inventory.");
            return;
        }

        Hashtable<String, String> itemInfo = new Hashtable<>();
        itemInfo.put("price", product.getPrice());
        itemInfo.put("title", product.getTitle());
        itemInfo.put("description", product.getDescription());
        // Keyed by the lowercased sku, as the purchase calls look it up.
        mProductInformation.put(product.getSku().toLowerCase(Locale.getDefault()), itemInfo);

        //Also add a SkuDetails to the inventory
        if (!mInventory.hasDetails(product.getSku())) {
            try {
                JSONObject productJson = new JSONObject();
                productJson.put("productId", product.getSku());
                productJson.put("type", product.getProductType().toString());
                productJson.put("price", product.getPrice());
                productJson.put("title", product.getTitle());
                productJson.put("description", product.getDescription());
                SkuDetails skuDetails = new SkuDetails(product.getProductType().toString(), productJson.toString());
                mInventory.addSkuDetails(skuDetails);
            } catch (JSONException e) {
                bfgLog.w(TAG, "Error forming SkuDetails to store in Inventory");
            }
        }

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null), 0);
    }

    /**
     * Returns null when there is no receipt or no marketplace. The price is parsed from the stored
     * price string using a locale built from the device language and the marketplace as country,
     * with fraction digits capped at the US dollar default of two. With language "en" and
     * marketplace "US", "$0.99" parses to 0.99 and the currency code is "USD".
     */
    private AmazonPurchase createAmazonPurchaseFromReceipt(@NonNull Receipt receipt, @Nullable String userId) {
        if (receipt == null) {
            bfgLog.e(TAG, "Receipt is null, cannot create valid receipt.");
            return null;
        }
        if (mCurrentUserMarketplace == null) {
            bfgLog.e(TAG, "No marketplace set, cannot create valid receipt.");
            return null;
        }

        String sJSONReceipt = "";
        try {
            // If the JSON cannot be built, the purchase keeps an empty receipt string rather than
            // aborting.
            sJSONReceipt = receiptToJSON(receipt);
        } catch (JSONException e) {
            bfgLog.e(TAG, "Exception creating JSON from receipt info.", e);
        }

        // to make a purchase, need the product information, pull price string
        // first and then cheat on doing the price conversion from string to a
        // amount.
        String productId = receipt.getSku();
        // Without stored product info the price string stays empty, parse throws, and priceDouble
        // remains 0.
        Hashtable<String, String> pInfo = (Hashtable) mProductInformation.get(productId.toLowerCase(Locale.getDefault()));
        String strPrice = "";
        if (pInfo != null) {
            strPrice = pInfo.get("price");
        }
        Locale deviceLocale = new Locale(Locale.getDefault().getLanguage(), mCurrentUserMarketplace);
        Currency usd = Currency.getInstance("USD");
        NumberFormat format = NumberFormat.getCurrencyInstance(deviceLocale);
        format.setMaximumFractionDigits(usd.getDefaultFractionDigits());
        double priceDouble = 0;
        try {
            priceDouble = format.parse(strPrice).doubleValue();
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception getting double value from string price: " + strPrice);
            e.printStackTrace();
        }

        String currencyCode = Currency.getInstance(deviceLocale).toString();
        boolean testTransaction = PurchasingService.IS_SANDBOX_MODE;
        AmazonPurchase current_purchase =  new AmazonPurchase(receipt.getProductType().toString(), receipt.toString(),
                receipt.getSku(), receipt.getReceiptId(), userId, testTransaction, currencyCode);

        current_purchase.setReceipt(sJSONReceipt);
        current_purchase.setPrice(strPrice);
        current_purchase.setCurrencyCode(currencyCode);
        current_purchase.setPriceDouble(priceDouble);
        return current_purchase;
    }

    /**
     * Gives the purchase response for a purchase.  Parses the result and generates
     * notifications accordingly.
     */
    @Override
    public void onPurchaseTaskComplete(@NonNull PurchaseResponse purchaseResponse) {
        AmazonPurchase current_purchase = null;

        Receipt newReceipt = purchaseResponse.getReceipt();
        String requestToken = purchaseResponse.getRequestId().toString();

        NSNotification msg;
        switch (purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL: {

                // A successful status without a receipt does nothing, so the tracking entry stays
                // in mActivePurchases.
                if (newReceipt != null) {
                    String userId = purchaseResponse.getUserData().getUserId();
                    current_purchase = createAmazonPurchaseFromReceipt(newReceipt, userId);

                    if (mInventory != null) {
                        mInventory.addPurchase(current_purchase);
                    }
                    String lookupProduct = findKeyForValue(mActivePurchases, requestToken);
                    cancelPurchase(lookupProduct);
                    // Verification receives the finished purchase after it is in the inventory and
                    // its tracking entry is gone.
                    bfgVerificationAmazon.sharedInstance().onPurchaseFinished(current_purchase);

                }
                break;
            }
            // An already-owned product is reported as a restore success for its sku rather than as
            // a purchase failure.
            case ALREADY_PURCHASED: {
                bfgLog.e(TAG, "User already owns product.");
                String lookupKey = findKeyForValue(mActivePurchases, requestToken);
                if (lookupKey != null) {
                    cancelPurchase(lookupKey);
                    //Instead of forcing the player to restore, broadcast a notification
                    //that the client-side code can check to start the restore flow.
                    msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", lookupKey);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                }
                break;
            }
            // This case and the next two differ only in the second argument passed to
            // logPurchaseError; each posts a purchase-failed notification for the sku.
            case FAILED: {
                bfgLog.e(TAG, "Purchase task failed");
                String lookupKey = findKeyForValue(mActivePurchases, requestToken);
                if (lookupKey != null) {
                    cancelPurchase(lookupKey);
                    msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lookupKey);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                    bfgReporting.sharedInstance().logPurchaseError(5, 1, 4, "", lookupKey);
                }
                break;
            }
            case INVALID_SKU: {
                bfgLog.e(TAG, "Invalid SKU.");
                String lookupKey = findKeyForValue(mActivePurchases, requestToken);
                if (lookupKey != null) {
                    cancelPurchase(lookupKey);
                    bfgReporting.sharedInstance().logPurchaseError(5, 2, 4, "", lookupKey);
                    msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lookupKey);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                }
                break;
            }
            case NOT_SUPPORTED: {
                bfgLog.e(TAG, "Not supported");
                String lookupKey = findKeyForValue(mActivePurchases, requestToken);
                if (lookupKey != null) {
                    cancelPurchase(lookupKey);
                    bfgReporting.sharedInstance().logPurchaseError(5, 4, 4, "", lookupKey);
                    msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lookupKey);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                }
                break;
            }
            default: {
                bfgLog.w(TAG, "Unexpected/unsupported PurchaseResponse type");
                break;
            }
        }
    }

    /**
     * Called when all purchase updates have been processed.
     */
    public void onPurchaseUpdatesLastBatchProcessed() {
        // Remove the active restores and broadcast the notification
        mActiveRestores.clear();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null), 0);
    }

    /**
     * Given the purchaseUpdatesResponse, gets data necessary to continue.
     */
    @Override
    public void onPurchaseUpdatesTaskComplete(@NonNull PurchaseUpdatesResponse purchaseUpdatesResponse) {
        AmazonPurchase restoredPurchase;

        String userId = purchaseUpdatesResponse.getUserData().getUserId();
        String productId = null;

        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL: {

                // Loop through receipt list.  Note we do not handle consume purchases here.
                for(Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    if (receipt.isCanceled()) {
                        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED",
                                receipt.getSku());
                        NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                        if (mInventory != null) {
                            mInventory.erasePurchase(receipt.getSku());
                        }
                    } else {
                        //process the received receipt into an AmazonPurchase object, just like bfgPurchaseAmazon.onPurchaseTaskComplete
                        //and store these items in the inventory
                        switch (receipt.getProductType()) {
                            case ENTITLED:
                            case SUBSCRIPTION: {
                                productId = receipt.getSku();
                                // Compares the raw sku from the receipt against the ids stored by
                                // restorePurchase, exactly as they were given.
                                if (mActiveRestores.contains(productId)) {
                                    mActiveRestores.remove(productId);
                                }
                                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productId);
                                NSNotificationCenter.PostNotification(msg, 0);

                                // Needs the marketplace from setCurrentUserMarketplace; without it
                                // the purchase is null and addPurchase receives null.
                                restoredPurchase = createAmazonPurchaseFromReceipt(receipt, userId);
                                if (mInventory != null) {
                                    mInventory.addPurchase(restoredPurchase);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case FAILED: {
                // productId is only assigned inside the success loop, so this notification always
                // carries a null object.
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", productId);
                NSNotificationCenter.PostNotification(msg, 0);
                break;
            }
            default: {
                break;
            }
        }

    }

    @NonNull
    @Override
    public String getAppstoreName() {
        return appstoreName;
    }

    @NonNull
    @Override
    public String getSupportURL() {
        // Substitutes the string resource value for the VAR_SUPPORT_ID placeholder in the
        // template.
        String kbArticle = bfgUtils.getStringFromRes("BFGCONST_AMAZON_SUPPORT_ID");
        String supportUrl = "http://support.VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
        return supportUrl.replace("VAR_SUPPORT_ID", kbArticle);
    }

    @NonNull
    @Override
    public PublicInventory getVolatileInventory() {
        return mInventory;
    }
}
