/*
 * Drives Amazon Appstore purchases through bfgPurchase with app_store set to "amazon". startAmazon
 * sets up and starts the service, resumes it so the user is found and a restore runs, fetches
 * product information and clears the recorded posts, so each test starts from the same point. The
 * tests feed products and receipts by calling bfgPurchaseAmazon's callbacks directly. They then
 * check the order of posts, the purchase report sent to the server and which skus are owned.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.telvator.bfglib.Posted;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;


/**
 * Amazon Appstore purchases as a game makes them, against the unpaid Amazon stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseAmazonTest
{
	private Posted mPosted;

	/** Starts the SDK for the Amazon store and the purchasing service, and finds the user. */
	private bfgPurchaseAmazon startAmazon()
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "amazon");
		ActivityController<ExampleGameActivity> game = SdkTestSupport.start(settings);
		// Observes the same notification list as the Google test.
		mPosted = new Posted(bfgPurchaseGoogleTest.NOTIFICATIONS);
		Posted start = new Posted(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED);
		bfgPurchase purchase = bfgPurchase.sharedInstance();
		// The order matters: setupService, startUsingService, then waiting for the initialize post
		// before resumeUsingService asks for the user and runs a restore.
		purchase.setupService(game.get());
		assertTrue(purchase.startUsingService());
		start.await(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED);
		purchase.resumeUsingService();
		assertEquals("local-user", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED));
		mPosted.await(bfgPurchase.NOTIFICATION_RESTORE_COMPLETED);
		// Three skus are asked for but two are in the catalogue, so two product-information posts
		// are awaited and not_in_catalogue posts none.
		assertTrue(purchase.acquireProductInformation(Arrays.asList("coins_pack", "full_game", "not_in_catalogue")));
		// One post for each product in the catalogue.
		SdkTestSupport.runUntil("product information",
				() -> Collections.frequency(mPosted.names(), bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION) == 2);
		// Clearing lets each test compare exact sequences of posts.
		mPosted.clear();
		return (bfgPurchaseAmazon) purchase;
	}

	@Test
	public void theStoreFindsItsUserAndProducts()
	{
		bfgPurchaseAmazon purchase = startAmazon();
		assertEquals("Amazon", purchase.getAppstoreName());
		assertEquals("local-user", purchase.getCurrentUser());
		assertTrue(purchase.getSupportURL().contains("rn=amazon-appstore-purchases"));
		assertEquals("$4.99", purchase.productInformation("full_game").get("price"));
		// A sku missing from the catalogue has no product information.
		assertEquals(null, purchase.productInformation("not_in_catalogue"));
		assertTrue(purchase.canStartPurchase("full_game"));

		// A sku with capitals is found by the case the game gives it in.
		purchase.onProductInfoRetrieved(new Product("Gems_Pack", ProductType.CONSUMABLE, "$1.99", "Gems", "A pack of gems"));
		assertEquals("$1.99", purchase.productInformation("Gems_Pack").get("price"));
		assertTrue(purchase.canStartPurchase("Gems_Pack"));
		// The test expects the purchase to be active after completePurchase, without checking how
		// it ends.
		purchase.completePurchase("Gems_Pack");
		assertTrue(purchase.isPurchaseActive("Gems_Pack"));
	}

	@Test
	public void anUnpaidBuyFailsAndNothingIsOwned()
	{
		bfgPurchaseAmazon purchase = startAmazon();
		assertTrue(purchase.beginPurchase("full_game"));
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_ASKUSER));
		purchase.completePurchase("full_game");
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED));
		// An unpaid buy posts exactly ask-user, started and failed, in that order.
		assertEquals(Arrays.asList(bfgPurchase.NOTIFICATION_PURCHASE_ASKUSER, bfgPurchase.NOTIFICATION_PURCHASE_STARTED,
				bfgPurchase.NOTIFICATION_PURCHASE_FAILED), mPosted.names());
		assertTrue(!purchase.isPurchaseActive("full_game"));

		// Nothing is owned, so consumption fails; the restore completes and full_game can still be
		// bought.
		purchase.consumePurchase("coins_pack");
		assertEquals("coins_pack", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_FAILED));
		purchase.restorePurchase(Arrays.asList("full_game", "coins_pack"));
		mPosted.await(bfgPurchase.NOTIFICATION_RESTORE_COMPLETED);
		assertTrue(purchase.canStartPurchase("full_game"));
	}

	@Test
	public void aDeliveredReceiptIsVerifiedReportedAndConsumable() throws Exception
	{
		bfgPurchaseAmazon purchase = startAmazon();
		UserData user = new UserData("local-user", "US");
		// Test-only: the store delivers receipts, as the unpaid stand-in never does.
		purchase.onPurchaseTaskComplete(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, user,
				new Receipt("receipt-1", "full_game", ProductType.ENTITLED, false)));
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED));
		AmazonPurchase receipt = (AmazonPurchase) mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT);
		assertEquals(4.99, receipt.getPriceDouble(), 0.001);
		assertEquals("USD", receipt.getCurrencyCode());
		mPosted.await("NOTIFICATION_VERIFICATION_ENDED");
		// The first request to the purchase telemetry path carries a data object with the price
		// string, the currency and the receipt JSON.
		JSONObject report = new JSONObject(SdkTestSupport.server().requests("/telemetry/purchase/v1/").get(0).body).getJSONObject("data");
		assertEquals("$4.99", report.getString("price"));
		assertEquals("USD", report.getString("currencyCode"));
		assertTrue(report.getString("receipt").contains("\"receiptId\":\"receipt-1\""));

		purchase.onPurchaseTaskComplete(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, user,
				new Receipt("receipt-2", "coins_pack", ProductType.CONSUMABLE, false)));
		// The entitled full_game cannot be consumed, while the consumable coins_pack can, which
		// leaves full_game as the only owned sku.
		purchase.consumePurchase("full_game");
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_FAILED));
		purchase.consumePurchase("coins_pack");
		assertEquals("coins_pack", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED));
		assertEquals(Arrays.asList("full_game"), purchase.getVolatileInventory().getAllOwnedSkus());
	}
}
