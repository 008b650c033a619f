/*
 * Parses the store's purchase JSON once, in the constructor, into final fields that the getters
 * return; a missing productId throws JSONException here, whereas the billing sample's Purchase
 * reads it with optString.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper's purchase: its item type, signature and the
 * purchase JSON that the store returned.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String packageName;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;
	private final String developerPayload;
	private final String token;

	public Purchase(String _itemType, String _jsonPurchaseInfo, String _signature) throws JSONException {
		itemType = _itemType;
		originalJson = _jsonPurchaseInfo;
		signature = _signature;
		JSONObject _json = new JSONObject(_jsonPurchaseInfo);
		orderId = _json.optString("orderId");
		packageName = _json.optString("packageName");
		sku = _json.getString("productId");
		purchaseTime = _json.optLong("purchaseTime");
		purchaseState = _json.optInt("purchaseState");
		developerPayload = _json.optString("developerPayload");
		token = _json.optString("purchaseToken");
	}

	public String getItemType() { return itemType; }
	public String getOrderId() { return orderId; }
	public String getPackageName() { return packageName; }
	public String getSku() { return sku; }
	public long getPurchaseTime() { return purchaseTime; }
	public int getPurchaseState() { return purchaseState; }
	public String getDeveloperPayload() { return developerPayload; }
	public String getToken() { return token; }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }
}
