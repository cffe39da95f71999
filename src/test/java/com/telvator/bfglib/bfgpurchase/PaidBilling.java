/*
 * Implements the in-app billing binder interface as a store where buying succeeds. getSkuDetails
 * answers from the catalogue that InAppBillingService reads, and getBuyIntent records the
 * developer payload and returns a PendingIntent to a bare Activity. pay builds the purchase JSON,
 * signs it with SHA1withRSA and records it as owned. getPurchases returns copies of the owned
 * lists, and consumePurchase removes entries from them. The data and signature lists are only
 * added to or removed from together, so they stay index-aligned.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

/**
 * Test-only: the billing service set to paid. It sells the catalogue's products and signs each
 * purchase with a key pair made here; its public key is what the test configures as the store key.
 */
final class PaidBilling extends Binder implements IInAppBillingService
{
	/**
	 * The public half of this pair is the store key the test configures, so purchases signed by
	 * any other pair fail verification.
	 */
	final KeyPair keys = newKeyPair();
	/**
	 * Index i of ownedSignatures is the signature of index i of ownedData.
	 */
	final ArrayList<String> ownedData = new ArrayList<>();
	final ArrayList<String> ownedSignatures = new ArrayList<>();
	/**
	 * Set by each getBuyIntent call; the test's buy helper returns it in the purchase when it is
	 * given no payload.
	 */
	String lastPayload;
	private final Context mContext;

	PaidBilling(Context context)
	{
		mContext = context;
		// attachInterface makes queryLocalInterface return this object, so a caller using
		// asInterface gets this instance directly instead of a proxy.
		attachInterface(this, DESCRIPTOR);
	}

	static KeyPair newKeyPair()
	{
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			// Any failure to make the pair becomes an AssertionError, which fails the test at
			// once.
			throw new AssertionError(e);
		}
	}

	String publicKey()
	{
		// The X.509-encoded public key as single-line base64, the form used for android_store_key.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** What the store's purchase screen hands back once the user paid; signed by signer. */
	Intent pay(String sku, String payload, KeyPair signer) throws Exception
	{
		// For sku full_game this gives orderId GPA.full_game and purchaseToken token-full_game;
		// consumePurchase later searches for that token.
		String data = new JSONObject().put("orderId", "GPA." + sku).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", 1L).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", "token-" + sku).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		// The signature covers the UTF-8 bytes of this exact JSON string, which is also the string
		// returned, so a verifier must check the string unchanged.
		signature.update(data.getBytes("UTF-8"));
		String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		// Recorded as owned even when signer is not this class's pair, so a purchase with a bad
		// signature still shows in getPurchases.
		ownedData.add(data);
		ownedSignatures.add(signed);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signed);
	}

	@Override public IBinder asBinder() { return this; }

	/**
	 * Reports support for every version, package and type by returning 0.
	 */
	@Override public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

	@Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		JSONArray catalogue = InAppBillingService.readCatalogue(mContext);
		for (int i = 0; i < catalogue.length(); i++) {
			// Keeps only catalogue entries whose productId appears exactly in the requested list;
			// requested ids missing from the catalogue yield nothing.
			if (skusBundle.getStringArrayList("ITEM_ID_LIST").contains(catalogue.optJSONObject(i).optString("productId"))) {
				details.add(catalogue.optJSONObject(i).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		lastPayload = developerPayload;
		Bundle answer = new Bundle();
		// The pending intent leads to a bare Activity; the test supplies the store's result itself
		// through handleActivityResult.
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent(mContext, Activity.class), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		// Copies, so a later pay or consume does not change a bundle already handed out.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
		return answer;
	}

	@Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (int i = 0; i < ownedData.size(); i++) {
			// The token is matched with its quotes, so "token-a" cannot match "token-ab"; only the
			// first match is removed, along with its signature.
			if (ownedData.get(i).contains("\"" + purchaseToken + "\"")) {
				ownedData.remove(i);
				ownedSignatures.remove(i);
				return 0;
			}
		}
		// Returns 8 when no owned purchase holds the token, and 0 after a removal.
		return 8;
	}
}
