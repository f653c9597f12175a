/*
 * Stand-in for Google Play's in-app billing helper (the store's answer to a query): billing is not
 * available here, so the helper gives none.
 */
package com.evsalia.tabook.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	private final List<SkuDetails> mSkuList;

	public Inventory(List<SkuDetails> skuList) {
		mSkuList = new ArrayList<SkuDetails>(skuList);
	}

	public List<SkuDetails> getSkuList() {
		return new ArrayList<SkuDetails>(mSkuList);
	}

	/*
	 * The details of the given product, or null when the store has none
	 */
	public SkuDetails getSkuDetails(String sku) {
		for (SkuDetails details : mSkuList) {
			if (details.getSku().equals(sku)) {
				return details;
			}
		}
		return null;
	}
}
