/*
 * Stand-in for Google Play's in-app billing helper: billing is not available here; it answers
 * unpaid. Setup fails with "billing unavailable", no inventory is given and no purchase is made,
 * unless a test sets a store of its own with setStoreForTests. Like the real helper it answers
 * later, on the main thread, and not at all once disposed.
 */
package com.evsalia.tabook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static Inventory sTestInventory;
	private static Purchase sTestPurchase;

	private final Handler mHandler;
	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	public IabHelper(Context ctx, String base64PublicKey) {
		mHandler = new Handler(ctx.getMainLooper());
	}

	/**
	 * For tests only; nothing in the app calls it. Every helper then sets up, answers each query with
	 * the given inventory and ends each purchase flow with the given purchase (a failure when it is
	 * null). setStoreForTests(null, null) brings back the unpaid default.
	 */
	public static void setStoreForTests(Inventory inventory, Purchase purchase) {
		sTestInventory = inventory;
		sTestPurchase = purchase;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final IabResult result = answer(sTestInventory != null, "setup");
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = sTestInventory;
		final IabResult result = answer(inventory != null, "inventory query of " + moreSkus);
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		finishPurchase(sku, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		finishPurchase(sku, listener);
	}

	/*
	 * No purchase activity is started here, so no activity result is billing's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}

	private void finishPurchase(String sku, final OnIabPurchaseFinishedListener listener) {
		final Purchase purchase = sTestPurchase;
		final IabResult result = answer(purchase != null, "purchase of " + sku);
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	private IabResult answer(boolean available, String what) {
		IabResult result = available
				? new IabResult(BILLING_RESPONSE_RESULT_OK, what + ": success")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, what + ": billing unavailable");
		if (mDebugLog) {
			Log.d("IabHelper", result.toString());
		}
		return result;
	}

	private void post(final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					callback.run();
				}
			}
		});
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
}
