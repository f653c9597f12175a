/*
 * Stand-in for Google Play's in-app billing helper: billing is not available here; it answers
 * unpaid. Setup fails with "billing unavailable", no inventory is given and no purchase is made.
 * Like the real helper it answers later, on the main thread, and not at all once disposed.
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

	private final Handler mHandler;
	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	public IabHelper(Context ctx, String base64PublicKey) {
		mHandler = new Handler(ctx.getMainLooper());
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final IabResult result = unavailable("setup");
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
		final IabResult result = unavailable("inventory query of " + moreSkus);
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, null);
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
		final IabResult result = unavailable("purchase of " + sku);
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	private IabResult unavailable(String what) {
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, what + ": billing unavailable");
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
