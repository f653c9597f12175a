/*
 * Stand-in for Google Play's in-app billing helper (a product of the store): billing is not
 * available here, so the helper offers none.
 */
package com.evsalia.tabook.util;

public class SkuDetails {

	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	public SkuDetails(String sku, String title, String price) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
