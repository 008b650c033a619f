package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's inventory: the owned purchases and the details
 * of the products asked for, each by product ID.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String _sku) {
		return skuMap.get(_sku);
	}

	public Purchase getPurchase(String _sku) {
		return purchaseMap.get(_sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	void addSkuDetails(SkuDetails _details) {
		skuMap.put(_details.sku, _details);
	}

	void addPurchase(Purchase _purchase) {
		purchaseMap.put(_purchase.getSku(), _purchase);
	}
}
