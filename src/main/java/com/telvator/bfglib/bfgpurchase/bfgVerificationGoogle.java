/*
 * Google Play purchase verification, as a lazily built singleton sharing the health-check flow of
 * the Amazon variant. start stores the SKU and sends a health check, and either health-check
 * outcome begins the purchase through bfgPurchaseGoogle and stores a transaction time. On
 * completion, client_verification compares the "bfg" field of the reported developer payload with
 * the expected one. It then requires a signature and an order id and a SKU that matches the one
 * stored by start, logging a numbered purchase error on the first failure. Auto-consumable SKUs
 * are consumed instead of announced, while other purchases get notifications according to mVmode.
 * Reporting notifications end verification per product id.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgVerificationGoogle extends bfgVerification {
	private final static String TAG = "bfgVerificationGoogle";

	@Nullable
	private static bfgVerificationGoogle sInstance = null;

	/**
	 * Private, so sharedInstance is the only way to obtain an instance.
	 */
	private bfgVerificationGoogle() { }

	@Nullable
	static public synchronized bfgVerificationGoogle sharedInstance() {
		if (sInstance == null) {
			sInstance = new bfgVerificationGoogle();
			sInstance.setup();
		}
		return sInstance;
	}

	@Override
	protected void setup() {
		// The second argument names the handler method below and must stay identical to it.
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_health_check_successful",
				"NOTIFICATION_HEALTH_CHECK_SUCCEEDED",
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_health_check_failed",
				"NOTIFICATION_HEALTH_CHECK_FAILED",
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_reporting_event_failed",
				"reporting_event_failed",
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				"notification_reporting_event_succeeded",
				"reporting_event_succeeded",
				null);

		// mVmode, set here, selects the notification branch in onPurchaseFinished.
		setVMode();
	}  // setup

	public void start (@NonNull String SKU) {
		// always make a health check request first
		mCurrent_sku = SKU;
		bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
	}  // start

	@Override
	protected boolean client_verification(@NonNull Purchase purchase, @NonNull String developerPayload) {
		// The caller must pass a GooglePurchase; any other Purchase fails this cast.
		GooglePurchase g_purchase = (GooglePurchase)purchase;

		String reportedPayload = g_purchase.getDeveloperPayload();
		try {
			// Both payloads must parse as JSON objects with a string "bfg" field; malformed JSON
			// or a missing key lands in the catch and returns false with error 14.
			JSONObject oDeveloperPayload = new JSONObject(reportedPayload);
			JSONObject oInputDevPayload = new JSONObject(developerPayload);
			String reported_bfg = oDeveloperPayload.getString("bfg");
			String payload_bfg = oInputDevPayload.getString("bfg");
			// The comparison ignores case, so "AbC" and "abc" match; a mismatch returns false with
			// error 13.
			if (!reported_bfg.equalsIgnoreCase(payload_bfg)) {
				bfgLog.e(TAG, "Developer payload does not match.");
				bfgReporting.sharedInstance().logPurchaseError(13, -1, 5, g_purchase.getSku(), mCurrent_sku);
				return false;
			}
		} catch (JSONException e) {
			bfgLog.e(TAG, "Bad developer payload.");
			bfgReporting.sharedInstance().logPurchaseError(14, -1, 5, g_purchase.getSku(), mCurrent_sku);
			return false;
		}

		// other purchase verification
		boolean bValid = true;
		// The checks run in order and only the first failure is logged. For example, a purchase
		// lacking a signature and carrying a wrong SKU logs only error 15.
		if (g_purchase.getSignature() == null) {
			bfgReporting.sharedInstance().logPurchaseError(15, -1, 5, g_purchase.getSku(), mCurrent_sku);
			bfgLog.e(TAG, "Missing signature.");
			bValid = false;
		} else if (g_purchase.getOrderId() == null) {
			bfgReporting.sharedInstance().logPurchaseError(16, -1, 5, g_purchase.getSku(), mCurrent_sku);
			bfgLog.e(TAG, "Missing order id.");
			bValid = false;
		} else if (!mCurrent_sku.equalsIgnoreCase(g_purchase.getSku())) {
			bfgReporting.sharedInstance().logPurchaseError(6, -1, 5, g_purchase.getSku(), mCurrent_sku);
			bfgLog.e(TAG, "SKU mismatch.");
			bValid = false;
		}
		return bValid;
	}

	public void onPurchaseFinished(@NonNull GooglePurchase purchase, @NonNull String developerPayload) {
		sendVerificationStartedNotification(mCurrent_sku);
		purchase.setServerTxTime(mServer_tx_time);
		// Verification runs before the branch, and its result is used in two places: to un-jail
		// auto-consumables and to send the mode 1 notifications.
		boolean bVerified = client_verification(purchase, developerPayload);
		bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Purchase succeeded: %s", purchase.getSku()));
		bfgPurchaseGoogle bpg = (bfgPurchaseGoogle)bfgPurchase.sharedInstance();
		// auto-consumable SKUs are consumed right away instead of sending purchase notifications
		if (bpg.mAutoConsumableSkus.contains(purchase.getSku())) {
			if (!bVerified && mVmode == 1) {
				bpg.mJailedSKUs.remove(purchase.getSku());
			}
			bfgPurchase.sharedInstance().consumePurchase(purchase.getSku());
		} else if (mVmode == 1) {
			sendPurchaseNotification(bVerified, purchase.getSku());  // normal purchase complete flow
			sendPurchaseNotificationWithReceipt(bVerified, purchase);
		} else if (mVmode == 4) {
			sendPurchaseNotification(true, purchase.getSku());  // normal purchase complete flow
			sendPurchaseNotificationWithReceipt(true, purchase);
		}

		// Sent for every finished purchase, whichever branch ran above.
		sendSDKPurchaseServicesRequest(purchase);

	}

	public void notification_health_check_successful(@NonNull NSNotification notification) {
		((bfgPurchaseGoogle)bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);
		// The notification object carries the server time as a string.
		storeServerTime((String) notification.getObject());
	}

	public void notification_health_check_failed(@Nullable NSNotification notification) {
		((bfgPurchaseGoogle)bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);
		// Fallback time is the adjusted clock in whole seconds, e.g. 12,345,678 ms gives "12345".
		String currentTime = String.valueOf(bfgTimeManager.adjustedNowMs() / 1000);
		storeServerTime(currentTime);
	}

	public void notification_reporting_event_failed(@NonNull NSNotification notification) {
		// Notifications without purchase params are ignored; otherwise verification ends as failed
		// for that product id.
		bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(notification);
		if (purchaseParams != null) {
			sendVerificationEndedNotification(false, purchaseParams.productId);
		}
	}

	public void notification_reporting_event_succeeded(@NonNull NSNotification notification) {
		// Same as the failure handler, but verification ends as successful.
		bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(notification);
		if (purchaseParams != null) {
			sendVerificationEndedNotification(true, purchaseParams.productId);
		}
	}

}  // bfgVerificationGoogle
