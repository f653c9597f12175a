/*
 * Stand-in for Google Play's in-app billing helper (a finished purchase): billing is not available
 * here, so the helper makes none.
 */
package com.evsalia.tabook.util;

public class Purchase {

	private final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String sku, String originalJson, String signature) {
		mSku = sku;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
