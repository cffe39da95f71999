/*
 * Amazon purchase verification, as a lazily built singleton. start stores the SKU and sends a
 * health check. Whichever health-check result notification arrives, the purchase is begun through
 * bfgPurchaseAmazon and a transaction time is stored. When the purchase finishes, it is stamped
 * with that time and the session id and the purchase flow is reset. Purchase notifications are
 * then sent according to mVmode, followed by the services request. Later, reporting success or
 * failure notifications end verification for the reported product id.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgVerificationAmazon extends bfgVerification {
  private final static String TAG = "bfgVerificationAmazon";

  @Nullable
  private static bfgVerificationAmazon sInstance = null;

  /**
   * Private, so sharedInstance is the only way to obtain an instance.
   */
  private bfgVerificationAmazon() { }

  @Nullable
  static public synchronized bfgVerificationAmazon sharedInstance() {
    if (sInstance == null) {
      sInstance = new bfgVerificationAmazon();
      sInstance.setup();
    }
    return sInstance;
  }

  @Override
  protected void setup() {
    // Each registration pairs a notification name with the name of a handler method below; the
    // strings must stay identical to those method names.
    NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);
    NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);
    NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);
    NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);

    // mVmode, set here, decides in onPurchaseFinished which notifications are sent.
    setVMode();
  }

  public void start (@NonNull String SKU) {
    // always make a health check request first
    bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
    mCurrent_sku = SKU;
  }

  @Override
  protected boolean client_verification(@Nullable Purchase p, @Nullable String pubKey) {
    // no client-side checks for Amazon purchases
    return true;
  }

  public void onPurchaseFinished(@NonNull AmazonPurchase amazonPurchase) {
    bfgLog.d(TAG, "BFG SDK - Purchase succeeded: " + amazonPurchase.getItemString());
    sendVerificationStartedNotification(mCurrent_sku);
    amazonPurchase.setServerTxTime(mServer_tx_time);
    amazonPurchase.setPlaySessionId((String)bfgSettings.get("session_id", ""));
    ((bfgPurchaseAmazon)bfgPurchaseAmazon.sharedInstance()).cancelPurchase(amazonPurchase.getSku()); // reset the purchase flow

    // Mode 1 sends the client_verification result, which is true here, and mode 4 sends true
    // directly; in any other mode no purchase notification is sent, but the services request below
    // still is.
    if (mVmode == 1) {
      boolean bVerified = client_verification(amazonPurchase, "");
      sendPurchaseNotification(bVerified, amazonPurchase.getSku());  // normal purchase complete flow
      sendPurchaseNotificationWithReceipt(bVerified, amazonPurchase);
    }
    else if (mVmode == 4) {
      sendPurchaseNotification(true, amazonPurchase.getSku());  // normal purchase complete flow
      sendPurchaseNotificationWithReceipt(true, amazonPurchase);
    }
    sendSDKPurchaseServicesRequest(amazonPurchase);

  }

  /**
   * Notifications without purchase params are ignored; otherwise verification ends as failed for
   * that product id.
   */
  public void notification_reporting_event_failed(@NonNull NSNotification notification) {
    bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(notification);
    if (purchaseParams != null) {
      sendVerificationEndedNotification(false, purchaseParams.productId);
    }
  }

  public void notification_reporting_event_succeeded(@NonNull NSNotification notification) {
    bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(notification);
    if (purchaseParams != null) {
      sendVerificationEndedNotification(true, purchaseParams.productId);
    }
  }

  public void notification_health_check_successful(@NonNull NSNotification notification) {
	  ((bfgPurchaseAmazon)bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
    // The notification object carries the server time as a string.
    storeServerTime((String)notification.getObject());
  }

  public void notification_health_check_failed(@Nullable NSNotification notification) {
	  ((bfgPurchaseAmazon)bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
    // Fallback time is the adjusted clock in whole seconds, e.g. 12,345,678 ms gives "12345".
    String currentTime = String.valueOf(bfgTimeManager.adjustedNowMs() / 1000);
    storeServerTime(currentTime);
  }
}
