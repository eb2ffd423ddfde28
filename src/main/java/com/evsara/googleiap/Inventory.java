/*
 * Holds purchases and SKU details keyed by sku. Access is synchronized because IabHelper fills an
 * inventory on a worker thread while callers read it. A later entry for the same sku replaces the
 * earlier one, and getAllPurchases returns a copy of the list.
 */
package com.evsara.googleiap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skus = new HashMap<>();
	private final Map<String, Purchase> purchases = new HashMap<>();

	public synchronized List<Purchase> getAllPurchases() {
		return new ArrayList<>(purchases.values());
	}

	public synchronized SkuDetails getSkuDetails(String sku) {
		return skus.get(sku);
	}

	synchronized void addSkuDetails(SkuDetails d) {
		skus.put(d.getSku(), d);
	}

	synchronized void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	synchronized void erasePurchase(String sku) {
		purchases.remove(sku);
	}
}
