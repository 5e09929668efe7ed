/*
 * Runs in-app purchases by starting the store package's purchase screen with an intent and
 * checking the signed answer. startSetup only checks that some activity there handles
 * ACTION_PURCHASE and reports back through the main looper. launchPurchaseFlow remembers the
 * request code and listener; the host activity must then pass its activity result to
 * handleActivityResult, which turns the answer into a BillingResult and, on success, a Purchase.
 * dispose drops the listener, so later answers are declined.
 */
package com.pririro.book.billing;

import static app.strings.StringDecoder.decode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// Purchases through the Bazaar store app's purchase screen
public class BazaarBilling {

	public static final String ACTION_PURCHASE = "com.pririro.book.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku", EXTRA_PAYLOAD = "payload",
			EXTRA_DATA = "purchaseData", EXTRA_SIGNATURE = "signature";

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	Context context;
	String publicKey;
	PurchaseListener purchaseListener;
	/**
	 * Zero until a purchase starts; with no listener set, handleActivityResult declines every code
	 * anyway.
	 */
	int requestCode;

	public BazaarBilling(Context context, String base64PublicKey) {
		this.context = context;
		this.publicKey = base64PublicKey;
	}

	static Intent purchaseIntent() {
		// Setting the package means resolveActivity and startActivityForResult only find the store
		// package's screen, never another app handling the same action.
		return new Intent(ACTION_PURCHASE).setPackage(decode(32));
	}

	// Answers on the main looper, as a store connection does
	public void startSetup(final SetupListener listener) {
		// A null resolve means the store package is missing or has no activity for the action;
		// either gives UNAVAILABLE.
		final BillingResult result = context.getPackageManager().resolveActivity(purchaseIntent(), 0) != null
				? new BillingResult(BillingResult.OK, "Setup successful")
				: new BillingResult(BillingResult.UNAVAILABLE, "The store app takes no purchases");
		// Posting keeps the listener from running inside startSetup; a caller sees the result only
		// after the main looper runs, which the busy-screen test relies on.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(result);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseListener listener, String payload) {
		this.requestCode = requestCode;
		purchaseListener = listener;
		activity.startActivityForResult(purchaseIntent().putExtra(EXTRA_SKU, sku)
				.putExtra(EXTRA_PAYLOAD, payload), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller handle a result with another request code itself.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;

		String signedData = data == null ? null : data.getStringExtra(EXTRA_DATA);
		String signature = data == null ? null : data.getStringExtra(EXTRA_SIGNATURE);
		// Checked in order: a non-OK result code or missing data gives CANCELLED before any
		// signature check, and a signature that fails, a missing one included since it ends in
		// verify's catch, gives UNVERIFIED.
		BillingResult result = resultCode != Activity.RESULT_OK || signedData == null
				? new BillingResult(BillingResult.CANCELLED, "Purchase cancelled or unpaid")
				: !verify(signedData, signature)
						? new BillingResult(BillingResult.UNVERIFIED, "Purchase signature does not verify")
						: new BillingResult(BillingResult.OK, "Purchase successful");
		// The listener runs synchronously here and gets a Purchase only for OK.
		purchaseListener.onPurchaseFinished(result,
				result.isSuccess() ? new Purchase(signedData, signature) : null);
		return true;
	}

	// SHA1withRSA signature of the purchase data, checked with the store's public key
	boolean verify(String signedData, String signature) {
		// Any exception, such as a malformed key or Base64 text, makes verify return false, so a
		// bad public key turns every paid answer into UNVERIFIED.
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			// The exact UTF-8 bytes are verified, so one added character, as in the test's forged
			// answer, fails.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	public void dispose() {
		purchaseListener = null;
	}
}
