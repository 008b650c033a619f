package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper's product details: the store's JSON of one product
 * (productId, type, price, title, description).
 */
public class SkuDetails {
	final String sku;
	private final String json;

	public SkuDetails(String _json) throws JSONException {
		sku = new JSONObject(_json).getString("productId");
		json = _json;
	}

	public String toJson() {
		return json;
	}
}
