/*
 * Drives Google Play purchases through bfgPurchase, with Robolectric binding real service
 * implementations. When paid is false the bound billing service lets no purchase succeed. When
 * paid is true the billing bind intent is routed to a PaidBilling instance, and buy completes the
 * store screen by calling handleActivityResult with the intent from PaidBilling.pay. startSdk
 * stores PaidBilling's public key as android_store_key, so only purchases signed by its pair pass.
 * startBilling adds the service start and a product fetch, and the tests then check the order of
 * posts, verification, reports, restores and consumption.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.InAppBillingService;
import com.telvator.bfglib.Posted;
import com.telvator.bfglib.SdkTestSupport;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.example.ExampleGameActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;


/**
 * Google Play purchases as a game makes them, against the unpaid billing stand-in, or against the
 * test's own paid billing service where a purchase has to succeed.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseGoogleTest
{
	/** The notifications of the purchase jobs; those of the start are awaited where they matter. */
	static final String[] NOTIFICATIONS = {bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION,
			bfgPurchase.NOTIFICATION_PURCHASE_ASKUSER, bfgPurchase.NOTIFICATION_PURCHASE_STARTED, bfgPurchase.NOTIFICATION_PURCHASE_FAILED,
			bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED, bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT,
			"NOTIFICATION_VERIFICATION_STARTED", "NOTIFICATION_VERIFICATION_ENDED", bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED,
			bfgPurchase.NOTIFICATION_RESTORE_FAILED, bfgPurchase.NOTIFICATION_RESTORE_COMPLETED,
			bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED, bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_FAILED,
			bfgPurchase.NOTIFICATION_PURCHASE_REVOKED, bfgPurchase.NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED,
			bfgPurchase.NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED};

	private PaidBilling mPaid;
	private ActivityController<ExampleGameActivity> mGame;
	private Posted mPosted;

	@BeforeClass
	public static void bindServicesAsTheDeviceDoes()
	{
		// Robolectric otherwise binds no service implementation; the property is cleared after the
		// class so that other test classes keep the default.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void stopBindingRealServices()
	{
		System.clearProperty("robolectric.bindRealServices");
	}

	/** Starts the SDK and its servers' stand-in; a key pair of this test is the store key. */
	private bfgPurchase startSdk(boolean paid)
	{
		Application app = RuntimeEnvironment.getApplication();
		// A fresh PaidBilling is made even when unpaid, so that its key can serve as the store
		// key.
		mPaid = new PaidBilling(app);
		if (paid) {
			// Routes this package's billing bind intent to the PaidBilling binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(InAppBillingService.BIND_ACTION).setPackage(app.getPackageName()),
					new ComponentName(app, InAppBillingService.class), mPaid);
		}
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("android_store_key", mPaid.publicKey());
		mGame = SdkTestSupport.start(settings);
		mPosted = new Posted(NOTIFICATIONS);
		bfgVerificationGoogle.sharedInstance().setVMode(); // the verifier outlives the SDK starts of this JVM
		return bfgPurchase.sharedInstance();
	}

	/** Starts billing as the game does, then fetches the catalogue's products. */
	private bfgPurchase startBilling(boolean paid)
	{
		final bfgPurchase purchase = startSdk(paid);
		purchase.setupService(mGame.get());
		assertTrue(purchase.startUsingService());
		// Product requests are sent only once the billing connection reports the service
		// available.
		SdkTestSupport.runUntil("billing", () -> ((bfgPurchaseGoogle) purchase).isServiceAvailable());
		// "FULL_GAME" is later found as "full_game", so skus are matched without regard to case.
		assertTrue(purchase.acquireProductInformation(Arrays.asList("coins_pack", "FULL_GAME")));
		mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION);
		mPosted.clear();
		return purchase;
	}

	/** Buys productId with the paid service in the game's two steps, the user paying with a purchase signed by signer. */
	private void buy(bfgPurchase purchase, String productId, String payload, java.security.KeyPair signer) throws Exception
	{
		assertTrue(purchase.beginPurchase(productId));
		mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_ASKUSER);
		purchase.completePurchase(productId);
		mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_STARTED);
		// With no payload given, the one the SDK passed to getBuyIntent is echoed back; any other
		// payload differs from what the SDK sent.
		assertTrue(purchase.handleActivityResult(bfgPurchaseGoogle.RC_REQUEST, Activity.RESULT_OK, mPaid.pay(productId, payload == null ? mPaid.lastPayload : payload, signer)));
	}

	@Test
	public void billingStartsOnlyWithAConfiguredKey()
	{
		mGame = SdkTestSupport.start();
		Posted start = new Posted(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED, bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_FAILED,
				bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED);
		bfgPurchase purchase = bfgPurchase.sharedInstance();
		purchase.setupService(mGame.get());
		// Without a store key, setupService posts the key-decrypt failure with a null object.
		assertNull(start.await(bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED));
		// startUsingService then refuses and posts the initialize failure, the key stays unset and
		// no purchase can start.
		assertFalse(purchase.startUsingService());
		start.await(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_FAILED);
		assertNull(bfgSettings.getString("android_store_key", null));
		assertFalse(purchase.canStartPurchase("full_game"));

		// With a key configured the service starts even though purchases will not succeed.
		purchase = startSdk(false);
		start = new Posted(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED);
		purchase.setupService(mGame.get());
		assertTrue(purchase.startUsingService());
		start.await(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED);
		assertTrue(((bfgPurchaseGoogle) purchase).isServiceAvailable());
		assertEquals("Google", purchase.getAppstoreName());
		assertTrue(((bfgPurchaseInternal) purchase).getSupportURL().contains("rn=google-play-purchases"));
	}

	@Test
	public void productInformationComesFromTheCatalogue()
	{
		bfgPurchase purchase = startBilling(false);
		Hashtable<String, Object> coins = purchase.productInformation("Coins_Pack");
		assertEquals("$0.99", coins.get("price"));
		// priceMicros is the price times 1,000,000: $0.99 gives "990000".
		assertEquals("990000", coins.get("priceMicros"));
		assertEquals("USD", coins.get("currency"));
		assertEquals("Full game", purchase.productInformation("full_game").get("title"));
		assertTrue(purchase.getVolatileInventory().hasDetails("coins_pack"));
		assertTrue(purchase.postCurrentInventory());
		// Nothing is owned yet, so the posted inventory has no skus.
		assertTrue(((GoogleInventory) mPosted.await(bfgPurchase.NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED)).getAllOwnedSkus().isEmpty());

		// An unknown sku still completes the fetch with a post, but yields no information and
		// cannot be bought.
		assertTrue(purchase.acquireProductInformation("not_in_catalogue"));
		mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION);
		assertNull(purchase.productInformation("not_in_catalogue"));
		assertFalse(purchase.canStartPurchase("not_in_catalogue"));
		assertTrue(purchase.canStartPurchase("coins_pack"));
	}

	@Test
	public void productInformationWaitsForConnectivity()
	{
		bfgPurchase purchase = startBilling(false);
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// A connectivity broadcast flagged EXTRA_NO_CONNECTIVITY puts the SDK offline, so the
		// fetch is refused and completePurchase fails with no product post.
		new bfgConnectivity().onReceive(mGame.get(), new Intent(connectivity).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertFalse(purchase.acquireProductInformation("full_game"));
		assertFalse(purchase.canStartPurchase("full_game"));
		purchase.completePurchase("full_game");
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED));
		assertFalse(mPosted.names().contains(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION));

		// A broadcast without that flag brings connectivity back, and the test expects the product
		// fetch to run then.
		new bfgConnectivity().onReceive(mGame.get(), connectivity);
		mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION);
	}

	@Test
	public void anUnpaidBuyAsksTheUserThenFails()
	{
		bfgPurchase purchase = startBilling(false);
		// Counted before the buy, so the single service check that beginPurchase makes can be told
		// apart.
		int checks = SdkTestSupport.server().requests("/serviceCheck/v1/").size();
		assertTrue(purchase.beginPurchase("Coins_Pack"));
		// The sku is posted in lower case: "Coins_Pack" becomes "coins_pack".
		assertEquals("coins_pack", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_ASKUSER));
		assertEquals(checks + 1, SdkTestSupport.server().requests("/serviceCheck/v1/").size());

		purchase.completePurchase("coins_pack");
		assertEquals("coins_pack", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED));
		assertEquals(Arrays.asList(bfgPurchase.NOTIFICATION_PURCHASE_ASKUSER, bfgPurchase.NOTIFICATION_PURCHASE_STARTED,
				bfgPurchase.NOTIFICATION_PURCHASE_FAILED), mPosted.names());
		// After the failure the sku can still be bought.
		assertTrue(purchase.canStartPurchase("coins_pack"));
	}

	@Test
	public void aPaidPurchaseIsVerifiedReportedAndEnded() throws Exception
	{
		bfgPurchase purchase = startBilling(true);
		// The report for this purchase is the request at index events of the purchase telemetry
		// path.
		int events = SdkTestSupport.server().requests("/telemetry/purchase/v1/").size();
		buy(purchase, "full_game", null, mPaid.keys);

		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED));
		GooglePurchase receipt = (GooglePurchase) mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT);
		assertEquals("GPA.full_game", receipt.getOrderId());
		// $4.99 gives 4990000 micros.
		assertEquals("4990000", receipt.getPriceMicros());
		assertEquals("full_game", mPosted.await("NOTIFICATION_VERIFICATION_ENDED"));
		// Verification starts before the success post.
		assertTrue(mPosted.names().indexOf("NOTIFICATION_VERIFICATION_STARTED") < mPosted.names().indexOf(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED));
		JSONObject report = new JSONObject(SdkTestSupport.server().requests("/telemetry/purchase/v1/").get(events).body).getJSONObject("data");
		assertEquals("full_game", report.getString("productId"));
		assertEquals("GPA.full_game", report.getString("orderId"));
		assertEquals("$4.99", report.getString("price"));
		assertEquals("USD", report.getString("currencyCode"));
		assertEquals(receipt.getReceipt(), report.getString("receipt"));
	}

	@Test
	public void onlyAValidSignatureLetsAPurchasePass() throws Exception
	{
		bfgPurchase purchase = startBilling(true);
		// A result intent with no purchase data is refused.
		assertFalse(purchase.handleActivityResult(bfgPurchaseGoogle.RC_REQUEST, Activity.RESULT_OK, new Intent()));
		// A purchase signed by a fresh pair fails against the configured store key.
		buy(purchase, "full_game", null, PaidBilling.newKeyPair());
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED));

		// The forged purchase is owned at the store now, yet a restore does not hand it on.
		purchase.restorePurchase("full_game");
		mPosted.await(bfgPurchase.NOTIFICATION_RESTORE_COMPLETED);
		// The restore posts neither a success nor a verification start for the badly signed
		// purchase.
		assertFalse(mPosted.names().contains(bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED));
		assertFalse(mPosted.names().contains("NOTIFICATION_VERIFICATION_STARTED"));
	}

	@Test
	public void theVerificationModeDecidesWhoAnnouncesThePurchase() throws Exception
	{
		bfgPurchase purchase = startBilling(true);
		// A developer payload that differs from the one the SDK sent.
		String otherDevice = "{\"bfg\":\"0000\"}";
		buy(purchase, "full_game", otherDevice, mPaid.keys);
		// In the verifier's mode at start, the mismatched payload makes the purchase fail after
		// verification, with no receipt posted.
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED));
		mPosted.await("NOTIFICATION_VERIFICATION_ENDED");
		assertFalse(mPosted.names().contains(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT));

		// With vmode "4" the same mismatched payload is expected to succeed.
		setVMode("4");
		mPosted.clear();
		buy(purchase, "full_game", otherDevice, mPaid.keys);
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED));
		mPosted.await("NOTIFICATION_VERIFICATION_ENDED");

		// In other modes the server's answer to the purchase report decides.
		setVMode("2");
		// The server answers 200 with a failed result, and under vmode "2" that makes even a
		// matching payload fail.
		SdkTestSupport.server().answer("/telemetry/purchase/v1/", 200, "{\"result\":\"failed\"}");
		mPosted.clear();
		buy(purchase, "full_game", null, mPaid.keys);
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED));
		assertFalse(mPosted.names().contains(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED));
	}

	private static void setVMode(String vmode)
	{
		bfgSettings.set("vmode", vmode);
		// Reloads the mode into the verifier, which otherwise keeps the mode it read earlier.
		bfgVerificationGoogle.sharedInstance().setVMode();
	}

	@Test
	public void restoreReportsOwnedProductsAndEndsOnFailureToo() throws Exception
	{
		// No setupService or service start here, so the restore fails at once and the failure
		// carries the requested sku list.
		bfgPurchase purchase = startSdk(true);
		purchase.restorePurchase(Collections.singletonList("full_game"));
		assertEquals(Collections.singletonList("full_game"), mPosted.await(bfgPurchase.NOTIFICATION_RESTORE_FAILED));

		purchase = startBilling(true);
		// Records an owned purchase at the store without a buy, so only the restore can find it.
		mPaid.pay("full_game", "{}", mPaid.keys);
		purchase.restorePurchase(Arrays.asList("FULL_GAME", "coins_pack"));
		mPosted.await(bfgPurchase.NOTIFICATION_RESTORE_COMPLETED);
		// Only the owned full_game is restored, and the unowned coins_pack adds no post before
		// completion.
		assertEquals(Arrays.asList(bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED, bfgPurchase.NOTIFICATION_RESTORE_COMPLETED), mPosted.names());
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED));
		assertTrue(purchase.canStartPurchase("full_game"));
	}

	@Test
	public void consumablesAreConsumedAndJailedUntilFinished() throws Exception
	{
		bfgPurchase purchase = startBilling(true);
		// As a defined consumable, coins_pack is consumed at the store right after the purchase
		// and stays in jailed_skus until finishPurchase.
		purchase.defineConsumableSKUs(Collections.singleton("coins_pack"));
		buy(purchase, "coins_pack", null, mPaid.keys);
		assertEquals("coins_pack", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED));
		mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT);
		assertTrue(mPaid.ownedData.isEmpty());
		assertEquals(Collections.singletonList("coins_pack"), bfgSettings.getStringVector("jailed_skus", null));
		purchase.finishPurchase("coins_pack");
		assertTrue(bfgSettings.getStringVector("jailed_skus", null).isEmpty());

		// The unowned full_game cannot be consumed; once bought, it can be consumed even though it
		// was not defined as consumable.
		purchase.consumePurchase("full_game");
		mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_FAILED);
		buy(purchase, "full_game", null, mPaid.keys);
		mPosted.await("NOTIFICATION_VERIFICATION_ENDED");
		purchase.consumePurchase("full_game");
		assertEquals("full_game", mPosted.await(bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED));
	}
}
