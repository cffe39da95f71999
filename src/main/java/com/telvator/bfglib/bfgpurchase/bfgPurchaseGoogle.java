/*
 * Adapts Google Play in-app billing to the shared purchase interface, turning asynchronous helper
 * callbacks into named notifications posted on the default notification center. Setup runs in
 * order: setupService stores the activity and store key, startUsingService creates or restarts the
 * helper, and the helper's setup callback runs a first inventory query whose result reports
 * initialization. The key-decrypt observer can restart that chain when a new key arrives. A
 * purchase goes through canStartPurchase, then beginPurchase hands off to verification and
 * completePurchase launches the store flow; its listener merges the purchase into the cached
 * inventory and triggers a refresh. Synchronized sets of lowercase SKUs block overlapping
 * purchases and restores, and a jailed-SKU vector tracks auto-consumable SKUs until finishPurchase
 * releases them.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google store implementation of the internal purchase base class; mProductInformation,
 * mDefaultProductId, mCurrentUserId, mCurrentUserMarketplace and sAcquireProductInfoLock are used
 * here without being declared, so they come from that base class.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal
{
    /**
     * The constructor routes both decrypt notification names to notification_iab_key_decrypt,
     * which tells them apart only by whether the notification object is null.
     */
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";
    public static final String       appstoreName = "Google";
    private static final String   TAG = bfgPurchaseGoogle.class.getSimpleName();
    /**
     * Passed to launchPurchaseFlow as the activity request code; handleActivityResult later hands
     * every request code to the helper unchanged.
     */
    static final int   RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    /**
     * Handed to the bfgIabHelper constructor when startUsingService first builds the helper.
     */
    static final int   BFG_IAB_HELPER_REQUEST_QUEUE_SIZE = 20;
    /**
     * Replaced as a whole by defineConsumableSKUs; membership decides whether a restored SKU is
     * consumed automatically and whether a finished purchase is jailed.
     */
    Set<String>                 mAutoConsumableSkus;                            // never null
    /**
     * Auto-consumable SKUs that were bought or found owned in a restore; the consume listener
     * reports purchase success only for SKUs still listed here, and finishPurchase is the only
     * method that removes entries.
     */
    Vector<String>              mJailedSKUs;                                    // List of SKUs that have potentially encountered an unfinished flow.
    private IabHelper           mHelper;
    private String              mPublicKey = null;
    private GoogleInventory     mInventory;
    private Activity            mActivity = null;
    /**
     * Written only by the setup callback, so it stays false until setup succeeds and
     * canStartPurchase rejects every product before then.
     */
    private boolean             mServiceAvailable = false;
    /**
     * Lowercase SKUs whose purchase flow has been launched; entries are removed by the purchase
     * listener, by every launch failure path and by cancelPurchase.
     */
    private Set<String>         mActivePurchases;
    /**
     * Lowercase SKUs with a restore query in flight; restorePurchase adds them and updateInventory
     * removes them when the restore callback runs or issuing the query throws.
     */
    private Set<String>         mActiveRestores;

    /**
     * Observers are registered first, then the default product id and store key are read from
     * settings; the jailed list is loaded, or created empty and written back under "jailed_skus"
     * when absent.
     */
    bfgPurchaseGoogle()
    {
        super();

        // The handler is named by string, so renaming notification_iab_key_decrypt requires
        // changing both registrations.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);

        mActivePurchases = Collections.synchronizedSet(new HashSet<String>());
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        mPublicKey = bfgSettings.getString("android_store_key", null);
        // Lowercasing with the default locale matches every later lookup in this class, so the
        // default id finds the same mProductInformation key as an explicitly passed id.
        if (mDefaultProductId != null)
        {
            // product id from settings is supposed to be lowercase, but let's not trust the data
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }
        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
        mJailedSKUs = bfgSettings.getStringVector("jailed_skus", null);
        if (mJailedSKUs == null)
        {
            mJailedSKUs = new Vector<String>();
            bfgSettings.set("jailed_skus", mJailedSKUs);
        }
    }

    @NonNull
    @Override
    public String getAppstoreName()
    {
        return bfgPurchaseGoogle.appstoreName;
    }

    /**
     * Must run before startUsingService, which refuses to start while the activity or key is null.
     * When settings hold no key, a key request is made and startUsingService keeps failing until
     * the key-decrypt observer stores one.
     */
    public void setupService(@NonNull Activity activity)
    {
        if (bfgAssert.isNotNull(activity, "activity parameter cannot be null in setupService"))
        {
            mActivity = activity;
            mPublicKey = bfgSettings.getString("android_store_key", null);
            // Request the key if we don't have it
            if (mPublicKey == null)
            {
                bfgUtils.getAndroidStoreKey();
            }
        }
    }

    public boolean startUsingService()
    {
        return startUsingService(false);
    }
    
    /**
     * Has three outcomes: posts NOTIFICATION_BILLING_INITIALIZE_FAILED and returns false when the
     * activity or key is missing; builds the helper and starts setup on first use; or re-runs
     * setup on the existing helper when restarting or when it reports no service. A helper that
     * already has service and is not being restarted is left alone, returning true with no
     * notification. True means only that setup was issued or not needed, since the real result
     * arrives in the callback.
     */
    private boolean startUsingService(boolean isRestarting)
    {
        boolean return_value = true;
        
        if(null == mActivity || null == mPublicKey)
        {
            bfgLog.w(TAG, "Unable to start using service - activity or key is null");
            NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            if(notificationCenter != null)
            {
                notificationCenter.postNotification(NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null), 0);
            }
            return_value = false;
        }
        else
        {
            // Create the helper, passing it our context and the public key to verify signatures with
            IabHelper.OnIabSetupFinishedListener onSetupListener = new IabHelper.OnIabSetupFinishedListener()
            {
                // On success, initialization is reported only after the first inventory query
                // finishes, through updateInventory's success or failure names; on failure the
                // failed notification is posted at once.
                public void onIabSetupFinished(IabResult result)
                {
                    mServiceAvailable = result.isSuccess();
                    if (mServiceAvailable)
                    {
                        // With no SKU list and no extra object the restore branch is skipped, so
                        // the query posts exactly one of the two initialization names.
                        updateInventory(null, "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                    }
                    else
                    {
                        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    }
                }
            };
            
            if (null == mHelper)
            {
                mHelper = new bfgIabHelper(mActivity, mPublicKey, BFG_IAB_HELPER_REQUEST_QUEUE_SIZE);
                mHelper.startSetup(onSetupListener, false);
            }
            else if (isRestarting || !mHelper.hasService())
            {
                bfgLog.i(TAG, "Restarting purchasing service");
                // Pending purchase markers are dropped only when the helper reports no service; a
                // plain restart through the key observer keeps them.
                if(!mHelper.hasService()) {
                    bfgLog.i(TAG, "Clearing active purchases");
                    mActivePurchases.clear();
                }
                mHelper.startSetup(onSetupListener, true);
            }
            
        }
        return return_value;
    }

    public void resumeUsingService()
    {
        // no-op for Android
    }

    public void stopUsingService()
    {
        // no-op for Android
    }

    /**
     * Only the helper reference is dropped; cached inventory, product information and the active
     * and jailed sets survive, and the next startUsingService builds a fresh helper and reruns
     * setup.
     */
    public void cleanupService()
    {
        mHelper = null;
    }
    
    @Override
    public boolean postCurrentInventory() {
        boolean return_value = true;
        
        if(!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return_value = false;
        } else {
            updateInventory(null, "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED", "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED", null, true);
        }
        
        return return_value;
    }
    
    /**
     * Wraps the id in a one-element list so the list overload does the connectivity check,
     * lowercasing and query.
     */
    public boolean acquireProductInformation(@NonNull String productId)
    {
        boolean return_value = true;
        
        if(!bfgAssert.isNotNull(
                productId, 
                "productId parameter cannot be null in acquireProductInformation(String)")) {
            return_value = false;
        } else {
            // Just pass it along as our updateInventory call uses a list as well
            List<String> productIds = new ArrayList<String>();
            productIds.add(productId);
            return_value = this.acquireProductInformation(productIds);
        }
        
        return return_value;
    }
    
    /**
     * When offline, the ids are registered for a retry and false is returned. Otherwise every id
     * is lowercased and one inventory query is issued for them all, returning true before any
     * answer arrives; a null element throws while lowercasing, which is logged and returns false
     * without a query.
     */
    public boolean acquireProductInformation(@NonNull List<String> productIds)
    {
        boolean return_value = false;
        
        if(bfgAssert.isNotNull(
                productIds, 
                "productIds parameter cannot be null in acquireProductInformation(List)")) {
            if(!bfgManager.sharedInstance().checkForInternetConnection(true)) {
                registerForProductInfoRetry(productIds);
            } else {
                // The lock serializes lowercasing and issuing queries across callers; the query
                // callback runs later, outside the lock, and the early return inside releases it.
                synchronized (sAcquireProductInfoLock) {
                    // For now, we will always make a web call instead of caching data and knowing only to call once.
                    
                    // Lowercase all the product id
                    ArrayList<String> lowerCaseProductIds = new ArrayList<String>();
                    try {
                        Iterator<String> iRef = productIds.iterator();
                        String current;
                        while(iRef.hasNext()) {
                            current = iRef.next();
                            // toLowerCase() with no argument uses the default locale, the same
                            // rule as the Locale.getDefault() calls elsewhere, so keys agree.
                            lowerCaseProductIds.add(current.toLowerCase());
                        }
                    } catch(Exception e) {
                        bfgLog.e(TAG, e.getMessage());
                        return return_value;
                    }
                    
                    updateInventory(lowerCaseProductIds, "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
                    
                    return_value = true;
                }
            }
        }
        
        return return_value;
    }

    @Nullable
    public Hashtable<String, Object> productInformation(@NonNull String productId)
    {
        Hashtable<String, Object> return_value = null;
        
        if(bfgAssert.isNotNull(productId, "productId parameter cannot be null in productInformation")) {
            // Avoid looking up an empty product id
            if(productId.length() > 0) {
                String upcProductId = productId.toLowerCase(Locale.getDefault());
                return_value = (Hashtable<String, Object>) mProductInformation.get(upcProductId);            
            } else {
                bfgLog.d(TAG, "Unexpected empty productId in productInformation");
            }
        }
        
        return return_value;
    }

    @Nullable
    public Hashtable<String, Object> productInformation()
    {
        Hashtable<String, Object> return_value = null;

        // A missing default id is logged but still passed on, leaving the result to the overload's
        // null check.
        if (null == mDefaultProductId)
        {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        return_value = productInformation(mDefaultProductId);
        return return_value;
    }
    
    /**
     * Marks all of the SKUs specified in the method argument as consumable.
     * These are consumed automatically once they are found in a restore.
     * 
     * @param consumableSKUs An all lowercase productId list (note that this 
     * method won't validate the contents of the list).
     */
    public void defineConsumableSKUs(@Nullable Set<String> consumableSKUs)
    {
        // Replace the old set with a new synchronized one.
        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
        // Passing null leaves the new set empty, so afterward no SKU is auto-consumed after a
        // restore or jailed after a purchase.
        if(consumableSKUs!=null) {
            for(String current : consumableSKUs) {
                mAutoConsumableSkus.add(current);
            }
        }
    }

    /**
     * Overload for every caller except postCurrentInventory; the success notification carries
     * extraInformation rather than the inventory.
     */
    private void updateInventory(List<String> moreSkus, String successNotification, String failureNotification, Object extraInformation)
    {
        this.updateInventory(moreSkus, successNotification, failureNotification, extraInformation, false);
    }
    
    /**
     * Central asynchronous query: the callback first merges the result into mInventory, then takes
     * one of three notification paths. A non-null moreSkus together with a non-null
     * extraInformation selects the restore path, which restorePurchase triggers by passing its SKU
     * list as both. Otherwise, if either notification name is non-null, one generic notification
     * is posted. Purchase and consume refreshes pass both names as null, so they only update the
     * cache.
     */
    private void updateInventory(List<String> moreSkus, String successNotification, String failureNotification, Object extraInformation, boolean queryItemDetails)
    {
        try {
            // Exceptions thrown while issuing the query, including IllegalStateException when the
            // helper is already busy, go to the catch below, and then the listener never runs.
            mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, GoogleInventory inventory) {
                    // While querying the sku details we also get the purchase details (inside the helper implementation)
                    if (!result.isFailure()) {
                        // At this point we will have both the Product information and any purchases retained in the inventory
                        // unless the query caused an exception to occur.          
                        if(null != inventory) {
                            // In the first call, the Inventory reference will be null.
                            if(null == mInventory)
                                mInventory = inventory;
                            else
                            {
                                // Details are added rather than replaced, so SKUs fetched by
                                // earlier queries stay cached when a query names different SKUs.
                                for(String current: inventory.getSkuDetailsKeySet())
                                {
                                    SkuDetails sourceDetails = inventory.getSkuDetails(current);
                                    mInventory.addSkuDetails(sourceDetails);
                                }
                                
                                // Purchases are replaced rather than merged, so the newest owned
                                // list wins: owned {a, b} followed by a result owning only b
                                // leaves just b cached.
                                mInventory.eraseAllPurchases();
                                for(String current: inventory.getAllOwnedSkus()) {
                                    GooglePurchase sourcePurchase = inventory.getPurchase(current);
                                    mInventory.addPurchase(sourcePurchase);
                                }
                            }
                        }
                        // If its a query for the products, add them to our local list
                        if(null != moreSkus) {
                            for (String current : mInventory.getSkuDetailsKeySet()) {
                                if(mInventory.hasDetails(current)) {
                                    Hashtable<String, String> aProduct = new Hashtable<String, String>();
                                    SkuDetails deets = mInventory.getSkuDetails(current);
                                    
                                    aProduct.put("price", deets.getPrice());
                                    aProduct.put("priceMicros", deets.getPriceMicros());
                                    aProduct.put("currency", deets.getCurrencyCode());
                                    aProduct.put("title", deets.getTitle());
                                    aProduct.put("description", deets.getDescription());
                                    
                                    mProductInformation.put(current, aProduct);
                                }
                            }
                        }
                    }
                    // This path needs a cache; if mInventory is still null, a restore falls
                    // through to the generic branch instead.
                    if (null != moreSkus && null != extraInformation && mInventory != null) {
                        for(String restoreSKU: moreSkus)
                        {
                            // Restore markers are cleared before any notification is posted, so
                            // listeners can start another restore or purchase of these SKUs right
                            // away.
                            mActiveRestores.remove(restoreSKU);
                        }
                        
                        // After a failure the loop still runs against the cached inventory, so
                        // RESTORE_SUCCEEDED can follow for SKUs owned in earlier results, and
                        // RESTORE_COMPLETED is posted in every case.
                        if(result.isFailure())
                        {
                            NSNotification notification = NSNotification.notificationWithName(failureNotification, extraInformation);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                        }
                        // Only requested SKUs are considered: an auto-consumable one is jailed and
                        // gets no restore notification, any other gets
                        // NOTIFICATION_RESTORE_SUCCEEDED with its SKU. For a request [coins,
                        // level2] owning both, with coins auto-consumable, coins is jailed and
                        // only level2 is reported.
                        for(String testsku: mInventory.getAllOwnedSkus()) {
                            if ( moreSkus.contains(testsku) ) {
                                if(mAutoConsumableSkus.contains(testsku))
                                {
                                    if(!mJailedSKUs.contains(testsku))
                                    {
                                        mJailedSKUs.add(testsku);
                                    }
                                }
                                else
                                {
                                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", testsku);
                                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                                }
                            }
                        }
                        // Every requested auto-consumable SKU is sent to consumePurchase whether
                        // owned or not; an unowned one produces
                        // NOTIFICATION_PURCHASE_CONSUMPTION_FAILED, while an owned jailed one
                        // later yields PURCHASE_SUCCEEDED from the consume listener.
                        for(String item : mAutoConsumableSkus) {
                            if(moreSkus.contains(item)) {
                                consumePurchase(item);
                            }
                        }
                        // Posted as soon as the consume requests are issued, before any of their
                        // asynchronous results.
                        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    } else if(null != successNotification || null != failureNotification){
                        // For postCurrentInventory the extra object is the fresh inventory on
                        // success and null on failure; every other caller gets its own
                        // extraInformation back.
                        String msg = result.isFailure() ? failureNotification : successNotification;
                        Object extra = extraInformation;
                        if(queryItemDetails) {
                            extra = result.isFailure() ? null : inventory;
                        }
                        NSNotification notification = NSNotification.notificationWithName(msg, extra);
                        bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Purchase setup %s.", result.isFailure() ? "failed" : "succeeded"));
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    }   
                }
            });
        } catch (Exception e) {
            
            // The callback will never run, so restore markers are cleared here instead, or the
            // SKUs would stay blocked for restores and purchases.
            if(null != moreSkus && null != extraInformation) {
                for(String restoreSKU: moreSkus)
                {
                    mActiveRestores.remove(restoreSKU);
                }
            }
            
            if(e instanceof IllegalStateException) {
                bfgLog.e(TAG, "Couldn't acquire product information. Another purchase task is already running.");
            } else {
                bfgLog.e(TAG, "Couldn't acquire product information. Unexpected error has occurred :" + e.toString());
            }
            
            // For restores the failure notification carries the requested SKU list;
            // restorePurchase passes no success name, so a thrown query is reported only here.
            if(null!=failureNotification) {
                NSNotification notification = NSNotification.notificationWithName(failureNotification, extraInformation);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        }
    }

    /**
     * Stores the current user ID. On Android the value is just stored.
     */
    public void setCurrentUser(@Nullable String userId)
    {
        mCurrentUserId = userId;
    }

    /**
     * Stores the user marketplace. On Android the value is just stored and isn't used by the
     * purchasing layer for Google platform.
     *  
     * @param userMarketplace The marketplace for the user. Not used on Android.
     */
    public void setCurrentUserMarketplace(@Nullable String userMarketplace)
    {
        mCurrentUserMarketplace = userMarketplace;
    }

    @NonNull
    public String getSupportURL()
    {
        String return_value = "";

        String kbArticle =  bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID");
        return_value = "http://www.gamevendor.example/VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", kbArticle);

        return return_value;
    }

    /**
     * Reflects only the most recent setup callback; it is not refreshed when the helper later
     * loses service.
     */
    public boolean isServiceAvailable()
    {
        return mServiceAvailable;
    }

    /**
     * Returns false when no default id is configured; otherwise every decision comes from the
     * per-product checks.
     */
    public boolean canStartPurchase()
    {
        boolean return_value = false;

        if (null == mDefaultProductId)
        {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        else
        {
            return_value = canStartPurchase(mDefaultProductId);
        }
        return return_value;
    }

    /**
     * Checks run in a fixed order and the first one that fails decides the result and logs one
     * analytics event: connectivity, service availability, empty id, then on the lowercase id an
     * active purchase, an active restore and missing product information. For example, "Coins"
     * while a restore of "coins" is pending matches mActiveRestores and returns false.
     */
    public boolean canStartPurchase(@NonNull String productId)
    {
        boolean return_value = true;

        if (!bfgAssert.isNotNull(productId, "productId cannot be null in canStartPurchase"))
        {
            return_value = false;
        }
        else
        {
            // Quick checks for our conditions
            if(bfgConnectivity.connectivityForInternetConnection() == 0)
            {
                bfgLog.e(TAG, "The device is not connected to the internet.");
                return_value = false;
            }
            else if(!isServiceAvailable())
            {
                bfgLog.e(TAG, "The device has purchase disabled.");
                bfgReporting.sharedInstance().logPurchaseError(10, -1, 1, "", productId);
                return_value = false;
            }
            else if(TextUtils.isEmpty(productId))
            {
                bfgReporting.sharedInstance().logPurchaseError(18, -1, 1, "", productId);
                bfgLog.e(TAG, "Empty product id, cannot start purchase.");
                return_value = false;
            }
            else 
            {
                // The remaining checks and analytics calls use the lowercase product id.
                String upcProductId = productId.toLowerCase(Locale.getDefault());
            
                if (mActivePurchases.contains(upcProductId))
                {
                    bfgLog.e(TAG, "bfgPurchase is actively purchasing " + upcProductId);
                    bfgReporting.sharedInstance().logPurchaseError(2, -1, 1, "", upcProductId);
                    return_value = false;
                }
                else if(mActiveRestores.contains(upcProductId))
                {
                    bfgLog.e(TAG, "bfgPurchase is actively restoring " + upcProductId);
                    bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", upcProductId);
                    return_value = false;
                }
                else if (!mProductInformation.containsKey(upcProductId))
                {
                    bfgLog.e(TAG, "No product information for " + upcProductId);
                    bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", upcProductId);
                    return_value = false;
                }   
                else
                {
                    bfgLog.d(TAG, "Can purchase: " + upcProductId);
                }
            }
        }

        return return_value;
    }

    /**
     * Returns false when no helper exists or the helper throws a RuntimeException, which is logged
     * and swallowed; otherwise the helper's own answer is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean return_value = false;

        if(mHelper != null)
        {
            try{
                return_value = mHelper.handleActivityResult(requestCode, resultCode, data);
            }
            catch(RuntimeException rte)
            {
                bfgLog.e(TAG, "Got an exception trying to handle purchase results", rte);
            }
        }

        return return_value;
    }

    /**
     * Checks connectivity and the default id, then delegates; the overload repeats the
     * connectivity check.
     */
    public boolean beginPurchase() {
        boolean return_value = false;
        if(!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return_value = false;
        } else {
            if (null == mDefaultProductId)
            {
                bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
            }
            else
            {
                return_value = beginPurchase(mDefaultProductId);
            }
        }
        
        return return_value;
    }
    
    /**
     * Does not launch the store flow: after connectivity and canStartPurchase pass, the lowercase
     * id goes to the verification singleton, and true means only that verification was started.
     */
    public boolean beginPurchase(@NonNull String productId)
    {
        boolean return_value = false;
        
        if (bfgAssert.isNotNull(productId, "productId parameter cannot be null in beginPurchase"))
        {
            if(!bfgManager.sharedInstance().checkForInternetConnection(true)) {
                bfgLog.e(TAG, "beginPurchase aborted: user is offline.");
            } else if ( !canStartPurchase(productId) ) {
                // canStartPurchase takes care of error analytics
                bfgLog.e(TAG, "beginPurchase aborted: canStartPurchase returned false.");
            } else {
                String upcProductId = productId.toLowerCase(Locale.getDefault());        
                bfgVerificationGoogle.sharedInstance().start(upcProductId);
                
                return_value = true;
            }
        }

        return return_value;
    }

    /**
     * Only posts NOTIFICATION_PURCHASE_ASKUSER with the lowercase id and always returns true; it
     * starts no purchase flow itself.
     */
    public boolean _beginPurchase(@NonNull String productId)
    {
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.PostNotification(notification, 0);
        return true;
    }

    /**
     * An empty developer string adds no "game" field to the payload.
     */
    public void completePurchase(@NonNull String productId)  {
        this.completePurchase(productId, "");
    }
    
    /**
     * Allows for adding additional information to Google transactions. The additional payload
     * must not be longer than 128 characters, otherwise the purchase fails.
     * 
     * @param productId    The product ID should be in all lowercase
     * @param developerData Additional developer payload that will not be used by the SDK
     */
    public void completePurchase(@NonNull String productId, @Nullable String developerData)
    {
        // Every failure path posts NOTIFICATION_PURCHASE_FAILED; the first two carry the id as
        // passed, the later ones carry the lowercase id.
        if(!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            bfgLog.e(TAG, "BfgManager returned offline status. Purchase event for " + productId + " failed.");
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0);
        }
        else if (!canStartPurchase(productId))
        {
            bfgLog.e(TAG, "Purchase or restore already underway, or connectivity unavailable.  Purchase event for " + productId + " failed.");
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0);
        }
        else
        {
            String upcProductId = productId.toLowerCase(Locale.getDefault());
            
            if (!mProductInformation.containsKey(upcProductId))
            {
                bfgLog.e(TAG, "Could not find product info. Purchase event for " + upcProductId + " failed.");
                bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", upcProductId);
                NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", upcProductId), 0);
            }
            else
            {
                bfgLog.d(TAG, "Purchasing " + upcProductId);

                JSONObject devJsonPayload = new JSONObject();

                // Reject additional developer payloads that are too long
                if(developerData!=null && developerData.length()>128) {
                    bfgLog.e(TAG, "Additional Developer Payload too long. Must be under 128 in size");
                    bfgReporting.sharedInstance().logPurchaseError(11, -1, 1, "", upcProductId);
                    NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", upcProductId), 0);
                } else {

                    // The marker is added before launching so a second call for the same SKU fails
                    // canStartPurchase; each catch below removes it again before returning.
                    mActivePurchases.add(upcProductId);
                    try
                    {
                        // The "bfg" field is the SHA-1 hex of the device id followed by the
                        // lowercase SKU; the resulting string goes both to the store flow and to
                        // the listener, which hands it to verification as the expected payload.
                        devJsonPayload.put("bfg",  bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + upcProductId));
                        if(developerData!=null&&developerData.length()>0) {
                            devJsonPayload.put("game", developerData);
                        }
                        String devPayload = devJsonPayload.toString();
                        mHelper.launchPurchaseFlow(mActivity, upcProductId, RC_REQUEST, createPurchaseListener(upcProductId, devPayload), devPayload);
                    }
                    catch(NoSuchAlgorithmException nsae)
                    {
                        bfgLog.e(TAG, "Could not generate developer data for purchase event. Purchase event for " + upcProductId + " failed.");
                        mActivePurchases.remove(upcProductId);
                        bfgReporting.sharedInstance().logPurchaseError(12, -1, 1, "", upcProductId);
                        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", upcProductId), 0);
                        return;
                    }
                    catch(IllegalStateException ise)
                    {
                        bfgLog.e(TAG, "Another task (purchase, inventory update, or consume sku) is still running. Purchase event for " + upcProductId + " failed.");
                        bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", upcProductId);
                        mActivePurchases.remove(upcProductId);
                        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", upcProductId), 0);
                        return;
                    } catch(JSONException ex) {
                        bfgLog.e(TAG, "Error in creating developer payload. Purchase of "+upcProductId+" failed.");
                        mActivePurchases.remove(upcProductId);
                        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", upcProductId), 0);
                        return;
                    }
                        
                    // Posted only after the launch call returns without throwing; the purchase
                    // outcome arrives later in the listener.
                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", upcProductId);
                    NSNotificationCenter.PostNotification(notification, 0);
                }
            }
        }
    }
    
    /**
     * Removes the marker only for the exact string given, without lowercasing, so callers must
     * pass the lowercase id used when the purchase was launched.
     */
    public void cancelPurchase(@NonNull String productId)
    {
        if (bfgAssert.isNotNull(productId, "productId parameter cannot be null in cancelPurchase"))
        {
            if(mActivePurchases.contains(productId))
            {
                mActivePurchases.remove(productId);
            }
        }
    }
    
    /**
     * Create a purchase listener bound to a specific product ID. 
     * 
     * @param productId the product being purchased
     * @param expectedDeveloperPayload the developer payload sent with the purchase
     * @return the new instance
     */
    @NonNull
    public IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(@NonNull final String productId,
                                                                           @NonNull final String expectedDeveloperPayload) {
        // Allocate the listener 
        return new IabHelper.OnIabPurchaseFinishedListener() {
            // The marker is cleared first so a new purchase of the SKU can start whatever the
            // outcome. Success copies cached prices onto the purchase, jails auto-consumables,
            // caches the purchase, hands it to verification and refreshes purchases silently.
            @Override
            public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase) {   
                bfgLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                
                // Remove the previous productID this instance was dealing with
                mActivePurchases.remove(productId);
                
                // An unknown-error response is only logged as a warning, with no analytics event
                // or failure notification; any other failure logs analytics with the store
                // response and posts NOTIFICATION_PURCHASE_FAILED.
                if (result.isFailure()) {
                    // Handle error
                    if (result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
                        bfgLog.w(TAG, "Unexpected or null response from purchase flow. Purchase may have failed.");
                    }
                    else { 
                        if (result.getResponse() == IabHelper.IABHELPER_PURCHASE_EXCEPTION) {
                            bfgLog.w(TAG, "NPE during purchase. Logging failed and attempting to restart service.");
                        }
                        bfgLog.e(TAG, "Purchase failed. " + result.getMessage());
                        bfgReporting.sharedInstance().logPurchaseError(4, result.getResponse(), 3, "", productId);
                        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0);
                    }
                }
                else {
                    // Try and add price data to purchase object
                    
                    String currentPrice = "", currentPriceMicro = "";
                    Hashtable<String, Object> pInfo;

                    // When no product information is cached, price, priceMicros and currency all
                    // stay as empty strings on the purchase.
                    pInfo = (Hashtable<String, Object>) mProductInformation.get(productId);
                    if (pInfo != null)
                    {
                        currentPrice = (String)pInfo.get("price");
                    }
                    if (pInfo != null)
                    {
                        currentPriceMicro = (String)pInfo.get("priceMicros");
                    }
                    final String activeCurrencyCode = pInfo != null ? (String)pInfo.get("currency") : "";
                    purchase.setCurrencyCode(activeCurrencyCode);
                    purchase.setPriceMicros(currentPriceMicro);
                    purchase.setPrice(currentPrice);

                    // Jail the product id for the purchase until it determined to have not continue processing.
                    if(mAutoConsumableSkus.contains(productId))
                    {
                        // Jailing makes the consume listener report PURCHASE_SUCCEEDED with the
                        // receipt once this auto-consumable is consumed.
                        if(!mJailedSKUs.contains(productId))
                        {
                            mJailedSKUs.add(productId);
                        }
                    }
                    // Owned from now on, so that an auto-consumable can be consumed at once.
                    if (mInventory != null)
                    {
                        mInventory.addPurchase(purchase);
                    }
                    
                    bfgVerificationGoogle.sharedInstance().onPurchaseFinished(purchase, expectedDeveloperPayload);
                    
                    // Passing only the SKU as extra selects no notification path, so this refresh
                    // just replaces the cached purchases with the store's list.
                    updateInventory(null, null, null, purchase.getSku()); // Cause an update on purchases
                }
            }
            
        };
    }
    
    /**
     * A null or empty id fails at once, as does a SKU with no cached purchase; both failure
     * notifications carry an error message rather than the SKU. A busy helper throws
     * IllegalStateException, reported the same way.
     */
    public void consumePurchase(@NonNull String productId) {
        if(TextUtils.isEmpty(productId)) {
            String errorMsg = "Cannot call consumePurchase method with empty productId";
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", errorMsg), 0);
        } else {        
            String upcProductId = productId.toLowerCase(Locale.getDefault());
            try {
                GooglePurchase purchase = mInventory == null ? null : mInventory.getPurchase(upcProductId);
                if(purchase == null)
                {
                    String errorMsg = "Purchase info for " + upcProductId + " doesn't exist. Can't consume the item.";
                    NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", errorMsg), 0);
                } else {
                    mHelper.consumeAsync(mInventory.getPurchase(upcProductId), createConsumeListener(upcProductId));
                }
            } catch(IllegalStateException ise) {
                String errorMsg = "Another task (purchase, inventory update, or consume sku) is still running. Consumption of " + upcProductId + " failed.";
                NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", errorMsg), 0);
            }
        }
    }
    
    /**
     * Creates an IabHelper.OnConsumeFinishedListener bound to a specific product id.
     * 
     * @param productId the product being consumed
     * @return the new listener
     */
    public IabHelper.OnConsumeFinishedListener createConsumeListener(@NonNull final String productId){        
        return new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(GooglePurchase purchase, IabResult result) {
                // For auto-consumables, success refreshes purchases silently and reports by jail
                // status, while a failed consume posts nothing. For other SKUs, success clears the
                // stored "PURCHASEKEY-" setting and reports through the refresh; failure posts
                // CONSUMPTION_FAILED at once.
                if (mAutoConsumableSkus.contains(productId)) {
                    if(result.isSuccess()) {
                        updateInventory(null, null, null, productId); // Update the purchases    
                        // The jail entry is not removed here; until finishPurchase("coins") is
                        // called, every successful consume of coins reports PURCHASE_SUCCEEDED
                        // again.
                        boolean isInJailForConsumption = mJailedSKUs.contains(productId);
                        if(isInJailForConsumption)
                        {
                            // Only jailed SKUs report success and their receipt here.
                            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId), 0);
                            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", purchase), 0);
                        }
                        else
                        {
                            // Force a failure condition here as we are no longer in jail ourselves.
                            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId), 0);
                        }
                    }
                              
                } else {
                    if (result.isSuccess()) 
                    {                    
                        String keyname = "PURCHASEKEY-" + productId;
                        bfgSettings.set(keyname, null);

                        // The consumption success notification is posted only after the refresh
                        // query finishes, carrying the SKU as its object.
                        updateInventory(null, "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId); // Update the purchases
                    }
                    else 
                    {
                        bfgLog.e(TAG, "Failed to consume purchase " + productId);
                        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId), 0);
                    }
                }
            }
        };
    }

    /**
     * Restore the purchase associated with your default product ID. See bfgPurchase for more information.
     */
    public void restorePurchase() {
        // Logs and does nothing when no default id is configured.
        if (null == mDefaultProductId)
        {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        else
        {
            restorePurchase(mDefaultProductId);
        }
    }

    /**
     * Restores a single product by passing it on as a one-element list.
     */
    public void restorePurchase(@NonNull String productId) {
        if (bfgAssert.isNotNull(productId, "productId param cannot be null in restorePurchase"))
        {
            ArrayList<String> productIds = new ArrayList<String>();
            productIds.add(productId);
            restorePurchase(productIds);
        }
    }

    /**
     * All or nothing: if any requested SKU is already being restored, the whole call is dropped
     * with no markers and no notification. Otherwise every lowercase SKU is marked first, then one
     * query is issued with the list as its extra object, which selects the restore path in
     * updateInventory.
     */
    public void restorePurchase(@NonNull List<String> productIds)
    {
        if (bfgAssert.isNotNull(productIds, "productIds param cannot be null in restorePurchase"))
        {
            // Lowercase all the product id
            List<String> lowerCaseProductIds = new ArrayList<String>();
            for(String current : productIds) {
                String lowercaseCurrent = current.toLowerCase(Locale.getDefault());
                if(mActiveRestores.contains(lowercaseCurrent))
                {
                    // If a previous request to restore is occurring we log it and drop this call.
                    bfgLog.e(TAG, "Ignoring restore request.  Restore list contains a SKU (" + lowercaseCurrent + ") that is already being restored.");
                    return;
                }
                else
                {
                    lowerCaseProductIds.add(lowercaseCurrent);
                }
            }
            for(String lowercaseCurrent: lowerCaseProductIds)
            {
                mActiveRestores.add(lowercaseCurrent);
            }
            // No success name is needed, since restore outcomes are reported as RESTORE_SUCCEEDED
            // and RESTORE_COMPLETED; the failure name is used when the query fails or throws.
            updateInventory(lowerCaseProductIds, null, "NOTIFICATION_RESTORE_FAILED", lowerCaseProductIds);
        }
    }
    
    @Nullable
    public PublicInventory getVolatileInventory() {
        return mInventory;
    }
    
    public void finishPurchase(@Nullable String consumedSku)
    {
        // A null or unknown SKU is a no-op; removal ends the success reporting done by the consume
        // listener for this SKU.
        if(mJailedSKUs.contains(consumedSku))
        {
            mJailedSKUs.remove(consumedSku);
        }
    }
    
    /**
     * Catch notification when key is decrypted well and then start the billing service.
     * @param notification carries the decrypted key, or null if decryption failed
     */ 
    public void notification_iab_key_decrypt(@NonNull NSNotification notification) {
        
        // A null object marks a failed decryption, which posts initialization failure and changes
        // no state.
        String value = (String) notification.getObject();
        // A null object means the decryption failed.
        if(value==null) {
            bfgLog.e(TAG, "Decryption of purchase key failed. Cannot start billing service.");
            NSNotification failNotification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
            NSNotificationCenter.defaultCenter().postNotification(failNotification, 0);
        } else {
            
            // Parse this settings for the key and make sure its name is the same.
            String settingsKey = bfgSettings.getString("android_store_key", null);
            
            boolean changeInKey = false;
            
            // If the key name is different
            if(mPublicKey==null || !mPublicKey.equalsIgnoreCase(settingsKey))
            {
                changeInKey = true;
            }

            // If the key has been updated/changed, update our key and settings straight away
            if(changeInKey) {
                mPublicKey = value;
                if(settingsKey == null || !settingsKey.equalsIgnoreCase(mPublicKey)) {
                    bfgSettings.set("android_store_key", value);
                    settingsKey = value;
                }
            }
            
            // If the key has changed, or we don't have a helper for whatever reason
            if((changeInKey || mHelper == null) && settingsKey!=null && !settingsKey.isEmpty()) {
                startUsingService(true);
            }
        }
    }
    
}
