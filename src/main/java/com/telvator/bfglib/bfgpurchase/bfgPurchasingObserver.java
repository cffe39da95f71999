/*
 * Handles Amazon in-app purchasing callbacks. Each callback hands its response to its own
 * AsyncTask, so the response is processed on a background thread. A successful user-data response
 * stores the user id and marketplace on bfgPurchase.sharedInstance(), then starts a full
 * purchase-updates sync. Purchase-updates pages are processed only for that stored user: receipts
 * are reported fulfilled, and further pages are requested until the last one. Purchase responses
 * may replace the stored user and start a new sync, and product data is forwarded item by item.
 * The tasks cast the shared bfgPurchase instance to bfgPurchaseAmazon, so that instance must be
 * one.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Listener registered with the Amazon purchasing service; every callback only validates its
 * argument and defers the real work to a task.
 */
public class bfgPurchasingObserver implements PurchasingListener {
  private final static String TAG = "bfgPurchasingObserver";
  @NonNull
  private final Activity mActivity;
  /**
   * Purchase-updates request ids, removed when their response arrives; it is a synchronized set
   * because that removal runs on AsyncTask worker threads.
   */
  private Set<String> mUnfilteredPurchaseUpdateRequests;

  public bfgPurchasingObserver (@NonNull Activity activity) {
    bfgAssert.isNotNull(activity, "activity cannot be null");
    mActivity = activity;
    mUnfilteredPurchaseUpdateRequests = Collections.synchronizedSet(new HashSet<String>());
  }

  @Override
  public void onUserDataResponse(@NonNull final UserDataResponse userDataResponse) {
    // A null response is reported by bfgAssert and dropped, so no task is started for it.
    if (bfgAssert.isNotNull(userDataResponse, "userDataResponse param cannot be null")) {
      new UserDataResponseAsyncTask().execute(userDataResponse);
    }
  }

  @Override
  public void onProductDataResponse(@NonNull final ProductDataResponse itemDataResponse) {
    if (bfgAssert.isNotNull(itemDataResponse, "itemDataResponse param cannot be null")) {
      new ProductDataAsyncTask().execute(itemDataResponse);
    }
  }

  @Override
  public void onPurchaseResponse(@NonNull final PurchaseResponse purchaseResponse) {
    if (bfgAssert.isNotNull(purchaseResponse, "purchaseResponse param cannot be null")) {
      new PurchaseAsyncTask().execute(purchaseResponse);
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(@NonNull final PurchaseUpdatesResponse purchaseUpdatesResponse) {
    if (bfgAssert.isNotNull(purchaseUpdatesResponse, "purchaseUpdatesResponse param cannot be null")) {
      new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }
  }

  private void printReceipt(@NonNull final Receipt receipt) {
  }

  /**
   * Each Amazon user id gets its own private preferences file, so switching users switches stores.
   */
  private SharedPreferences getSharedPreferencesForCurrentUser() {
    String current_user = bfgPurchase.sharedInstance().getCurrentUser();
    return mActivity.getSharedPreferences(current_user, Context.MODE_PRIVATE);
  }

  private SharedPreferences.Editor getSharedPreferencesEditor() {
    return getSharedPreferencesForCurrentUser().edit();
  }

  /**
   * With forceReset true the service replays purchase history from the start; with false it
   * continues from where the previous page ended.
   */
  public void initiatePurchaseUpdatesRequest(boolean forceReset) {
    // the returned request id is not tracked
    PurchasingService.getPurchaseUpdates(forceReset).toString();
  }

  private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
    @Override
    @NonNull
    protected Boolean doInBackground(@NonNull final PurchaseUpdatesResponse... params) {
      // Result stays false unless a SUCCESSFUL page for the current user is processed.
      Boolean boolResult = false;
      final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
      String currentUserID = bfgPurchase.sharedInstance().getCurrentUser();
      if (bfgAssert.isNotNull(purchaseUpdatesResponse, "Unable to load purchase updates. Null param received.") &&
          bfgAssert.isNotNull(purchaseUpdatesResponse.getUserData(), "Unable to load purchase updates. Null user data received.")) {
        // Responses for a user other than the one stored on bfgPurchase are ignored, so receipts
        // from a stale request after a user switch are not fulfilled.
        if (!purchaseUpdatesResponse.getUserData().toString().equals(currentUserID)) {
          boolResult = false;
        } else {
          final String requestRespondedTo = purchaseUpdatesResponse.getRequestId().toString();

          if (mUnfilteredPurchaseUpdateRequests.contains(requestRespondedTo)) {
            mUnfilteredPurchaseUpdateRequests.remove(requestRespondedTo);
          }

          ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(purchaseUpdatesResponse);

          // bfgPurchaseAmazon has already been told about the response before this switch,
          // whatever its status.
          switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
              // Entitled and consumable receipts are both reported FULFILLED; receipts of any
              // other product type only reach printReceipt.
              for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                switch (receipt.getProductType()) {
                  case ENTITLED:
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    break;
                  case CONSUMABLE:
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    break;
                }

                printReceipt(receipt);
              }

              // Paging: a page with hasMore asks for the next one without reset. For example, with
              // three pages two follow-up requests are made, and
              // onPurchaseUpdatesLastBatchProcessed fires once, after the third.
              if (purchaseUpdatesResponse.hasMore()) {
                initiatePurchaseUpdatesRequest(false);
              } else {
                ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
              }
              boolResult = true;
              break;
            case FAILED:
              boolResult = false;
              break;
            case NOT_SUPPORTED:
              boolResult = false;
              break;
          }  // switch
        }
      } else {
        bfgLog.d(TAG, "No user currently logged into the Amazon client.");
        boolResult = false;
      }
      return  boolResult;
    }  // doInBackground

    /**
     * Runs on the main thread after doInBackground; the result currently triggers nothing.
     */
    @Override
    protected void onPostExecute(@NonNull final Boolean success) {
      super.onPostExecute(success);

      if (success) {
      }
    }
  }

  private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
    @Override
    @NonNull
    protected Boolean doInBackground(@NonNull final PurchaseResponse... params) {
      final PurchaseResponse purchaseResponse = params[0];
      String currentUserID = bfgPurchase.sharedInstance().getCurrentUser();
      Boolean boolResult;
      // Null user data means no Amazon user is signed in; nothing is forwarded to
      // bfgPurchaseAmazon in that case.
      if (purchaseResponse.getUserData() == null) {
        bfgLog.d(TAG, "No user currently logged into the Amazon client.");
        boolResult = false;
      } else {
        // A purchase by a different user makes that user current and restarts a full sync before
        // the purchase itself is handed on.
        if (!purchaseResponse.getUserData().toString().equals(currentUserID)) {  // different user -- update
          bfgPurchase.sharedInstance().setCurrentUser(purchaseResponse.getUserData().toString());
          initiatePurchaseUpdatesRequest(true);
        }
        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseTaskComplete(purchaseResponse);
        // Only SUCCESSFUL reports fulfillment; ALREADY_PURCHASED also yields true but sends no
        // fulfillment, and every other status yields false.
        switch (purchaseResponse.getRequestStatus()) {
          case SUCCESSFUL:
            printReceipt(purchaseResponse.getReceipt());
            PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
            boolResult = true;
            break;
          case ALREADY_PURCHASED:
            boolResult = true;
            break;
          case INVALID_SKU:
            boolResult = false;
            break;
          case FAILED:
            boolResult = false;
            break;
          case NOT_SUPPORTED:
            boolResult = false;
            break;
          default:
            boolResult = false;
            break;
        }
      }
      return boolResult;
    }  // doInBackground

    @Override
    protected void onPostExecute(@NonNull final Boolean success) {
      super.onPostExecute(success);

      if (success) {
      }
    }  // onPostExecute
  }  // PurchaseAsyncTask

  private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
    @Override
    @Nullable
    protected Void doInBackground(@NonNull final ProductDataResponse... params) {
      final ProductDataResponse productDataResponse = params[0];

      if (bfgAssert.isNotNull(params, "Null Product info received")) {
        // SUCCESSFUL and NOT_SUPPORTED both fall through to forwarding products, with
        // NOT_SUPPORTED logging its unavailable SKUs first; any other status returns without
        // forwarding anything.
        switch (productDataResponse.getRequestStatus()) {
          case SUCCESSFUL:
            break;
          case NOT_SUPPORTED:
            for (final String sku : productDataResponse.getUnavailableSkus()) {
              bfgLog.v(TAG, "Unavailable SKU:" + sku);
            }
            break;
          default:
            return null;
        }

        // Forward each product and log its info.
        final Map<String, Product> items = productDataResponse.getProductData();
        // Each returned product reaches bfgPurchaseAmazon before its details are logged at verbose
        // level.
        for (final String key : items.keySet()) {
          final Product product = items.get(key);
          ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onProductInfoRetrieved(product);
          bfgLog.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
              product.getTitle(),
              product.getProductType(),
              product.getSku(),
              product.getPrice(),
              product.getDescription()));
        }  // for
      }  // bfgAssert
      return  null;
    }  // doInBackground
  }  // ProductDataAsyncTask

  private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
    @Override
    @NonNull
    protected Boolean doInBackground(@NonNull UserDataResponse... params) {
      UserDataResponse userDataResponse = params[0];
      Boolean boolResult;
      // Only a non-null, SUCCESSFUL response updates the stored user id and marketplace; anything
      // else logs an error and returns false.
      if(userDataResponse != null && userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
        UserData userData = userDataResponse.getUserData();
        bfgPurchase.sharedInstance().setCurrentUser(userData.toString());
        bfgPurchase.sharedInstance().setCurrentUserMarketplace(userData.getMarketplace());
        boolResult = true;
      } else {
        bfgLog.e(TAG, "onGetUserIdResponse: Unable to get user ID.");
        boolResult = false;
      }
      return  boolResult;
    }  //doInBackground

    @Override
    protected void onPostExecute(@NonNull final Boolean result) {
      super.onPostExecute(result);

      // After the user has been stored, a full sync (reset true) is requested from the main thread
      // so that purchase updates are matched against the new user.
      if (result) {
        initiatePurchaseUpdatesRequest(true);
      }
    }
  }  // UserDataResponseAsyncTask
}  // bfgPurchasingObserver
