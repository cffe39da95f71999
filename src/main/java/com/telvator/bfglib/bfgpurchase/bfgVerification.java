package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgMTSWrapperParams;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReportableEvent;
import com.telvator.bfglib.bfgreporting.bfgReporting;

/**
 * Verification flow shared by the stores: a health check before the purchase, the client-side
 * check selected by the vmode setting, the purchase notifications and the purchase report.
 */
public abstract class bfgVerification {

    protected int mVmode;
    @Nullable
    protected String mCurrent_sku;
    @Nullable
    protected String mServer_tx_time;

    protected abstract void setup();

    protected abstract boolean client_verification(@Nullable Purchase purchase, @Nullable String developerPayload);

    /**
     * Reads the verification mode from the "vmode" setting.
     */
    public void setVMode() {
        mVmode = bfgSettings.getInteger(bfgSettings.BFG_SETTING_VMODE, 1);
    }

    /**
     * @param serverTime server time in seconds since the epoch, as text
     */
    protected void storeServerTime(@Nullable String serverTime) {
        mServer_tx_time = serverTime;
    }

    protected void sendVerificationStartedNotification(@Nullable String sku) {
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_STARTED", sku), 0);
    }

    /**
     * Posts NOTIFICATION_VERIFICATION_ENDED once the server answered the purchase report. Modes 1
     * and 4 announced the purchase already; in the others the server's answer decides it.
     */
    protected void sendVerificationEndedNotification(boolean verified, @Nullable String productId) {
        if (mVmode != 1 && mVmode != 4) {
            sendPurchaseNotification(verified, productId);
        }
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_ENDED", productId), 0);
    }

    protected void sendPurchaseNotification(boolean succeeded, @Nullable String sku) {
        String name = succeeded ? bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED : bfgPurchase.NOTIFICATION_PURCHASE_FAILED;
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName(name, sku), 0);
    }

    /**
     * Posts NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT with the purchase; a failure posts nothing
     * more than sendPurchaseNotification did.
     */
    protected void sendPurchaseNotificationWithReceipt(boolean succeeded, @NonNull Purchase purchase) {
        if (succeeded) {
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT, purchase), 0);
        }
    }

    /**
     * Reports the purchase to the SDK purchase services; the answer arrives as a
     * reporting_event_succeeded or reporting_event_failed notification.
     */
    protected void sendSDKPurchaseServicesRequest(@NonNull Purchase purchase) {
        bfgMTSWrapperParams report = new bfgMTSWrapperParams();
        report.populateWithDefaultValues();
        report.eventType = "purchase";
        bfgPurchaseParams purchaseParams = new bfgPurchaseParams();
        purchaseParams.productId = purchase.getSku();
        purchaseParams.orderId = purchase.getOrderId();
        purchaseParams.price = purchase.getPrice();
        purchaseParams.priceMicros = purchase.getPriceMicros();
        purchaseParams.currencyCode = purchase.getCurrencyCode();
        purchaseParams.receipt = purchase.getReceipt();
        purchaseParams.playSessionId = purchase.getPlaySessionId();
        purchaseParams.serverTxTime = purchase.getServerTxTime();
        report.data = purchaseParams;
        bfgReporting.sharedInstance().sendEventImmediately(report, bfgReporting.urlForEndpoint("/telemetry", "/purchase/v1/"), true);
    }

    /**
     * @return the purchase parameters of the reported event, or null for other events
     */
    @Nullable
    protected bfgPurchaseParams getPurchaseParamsFromNotification(@NonNull NSNotification notification) {
        Object data = ((bfgReportableEvent) notification.getObject()).getParams().data;
        return (data instanceof bfgPurchaseParams) ? (bfgPurchaseParams) data : null;
    }
}
