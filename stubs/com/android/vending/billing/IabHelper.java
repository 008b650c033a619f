package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper and the store behind it (the Play billing service
 * is not rebuilt here). The store lives in this class and starts empty: it offers nothing,
 * nothing is owned, and nothing is paid. Only a test's own call to offer() adds an offered
 * product, and only its call to pay() answers the buy screen with a paid purchase.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/*!< the store's buy screen and what it is asked for */
	public static final String ACTION_BUY = "com.android.vending.billing.BUY";
	public static final String EXTRA_SKU = "ITEM_ID";
	public static final String EXTRA_ITEM_TYPE = "ITEM_TYPE";
	public static final String EXTRA_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String EXTRA_PACKAGE = "PACKAGE_NAME";
	/*!< what the buy screen returns */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/*!< the store: offered products and owned purchases, by product ID */
	private static final Map<String, SkuDetails> offered = new LinkedHashMap<String, SkuDetails>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private boolean debugLog = false;
	private int requestCode;
	private String purchasingItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult _result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult _result, Inventory _inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult _result, Purchase _purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase _purchase, IabResult _result);
	}

	public IabHelper(Context _context, String _base64PublicKey) {
	}

	public void enableDebugLogging(boolean _enable) {
		debugLog = _enable;
	}

	public void startSetup(OnIabSetupFinishedListener _listener) {
		_listener.onIabSetupFinished(f_Result(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener _listener) {
		queryInventoryAsync(false, null, _listener);
	}

	/**
	 * The owned purchases and, when asked, the details of the asked products that the store
	 * offers. An empty product ID is a developer error, as the store answers it.
	 */
	public void queryInventoryAsync(boolean _querySkuDetails, List<String> _moreSkus, QueryInventoryFinishedListener _listener) {
		Inventory _inventory = new Inventory();
		for (Purchase _purchase : owned.values()) {
			_inventory.addPurchase(_purchase);
		}
		if (_querySkuDetails && _moreSkus != null) {
			for (String _sku : _moreSkus) {
				if (_sku.isEmpty()) {
					_listener.onQueryInventoryFinished(f_Result(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Error refreshing inventory (querying prices of items)."), null);
					return;
				}
				if (offered.containsKey(_sku)) {
					_inventory.addSkuDetails(offered.get(_sku));
				}
			}
		}
		_listener.onQueryInventoryFinished(f_Result(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), _inventory);
	}

	/**
	 * Opens the store's buy screen; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity _activity, String _sku, String _itemType, int _requestCode, OnIabPurchaseFinishedListener _listener, String _extraData) {
		requestCode = _requestCode;
		purchasingItemType = _itemType;
		purchaseListener = _listener;
		Intent _buyIntent = new Intent(ACTION_BUY);
		_buyIntent.putExtra(EXTRA_SKU, _sku);
		_buyIntent.putExtra(EXTRA_ITEM_TYPE, _itemType);
		_buyIntent.putExtra(EXTRA_PAYLOAD, _extraData);
		_buyIntent.putExtra(EXTRA_PACKAGE, _activity.getPackageName());
		f_Log("Launching buy screen for " + _sku);
		_activity.startActivityForResult(_buyIntent, _requestCode);
	}

	/**
	 * Answers the purchase listener for the buy screen's request code.
	 * @return whether the result was the buy screen's
	 */
	public boolean handleActivityResult(int _requestCode, int _resultCode, Intent _data) {
		if (_requestCode != requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener _listener = purchaseListener;
		purchaseListener = null;
		if (_resultCode == Activity.RESULT_OK && _data != null
				&& _data.hasExtra(RESPONSE_INAPP_PURCHASE_DATA) && _data.hasExtra(RESPONSE_INAPP_SIGNATURE)) {
			Purchase _purchase;
			try {
				_purchase = new Purchase(purchasingItemType, _data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), _data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
			} catch (JSONException _e) {
				_listener.onIabPurchaseFinished(f_Result(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			owned.put(_purchase.getSku(), _purchase);
			_listener.onIabPurchaseFinished(f_Result(BILLING_RESPONSE_RESULT_OK, "Success"), _purchase);
		} else if (_resultCode == Activity.RESULT_CANCELED) {
			_listener.onIabPurchaseFinished(f_Result(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			_listener.onIabPurchaseFinished(f_Result(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * An owned purchase is used up and can be bought again.
	 */
	public void consumeAsync(Purchase _purchase, OnConsumeFinishedListener _listener) {
		if (owned.remove(_purchase.getSku()) != null) {
			_listener.onConsumeFinished(_purchase, f_Result(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + _purchase.getSku()));
		} else {
			_listener.onConsumeFinished(_purchase, f_Result(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + _purchase.getSku()));
		}
	}

	/**
	 * For tests: the store offers this product from now on.
	 */
	public static void offer(SkuDetails _details) {
		offered.put(_details.sku, _details);
	}

	/**
	 * For tests: pays for what the buy screen was asked, and gives the data that the buy
	 * screen returns with RESULT_OK.
	 */
	public static Intent pay(Intent _buyIntent) throws JSONException {
		JSONObject _json = new JSONObject();
		_json.put("orderId", "GPA." + UUID.randomUUID());
		_json.put("packageName", _buyIntent.getStringExtra(EXTRA_PACKAGE));
		_json.put("productId", _buyIntent.getStringExtra(EXTRA_SKU));
		_json.put("purchaseTime", System.currentTimeMillis());
		_json.put("purchaseState", 0);
		_json.put("developerPayload", _buyIntent.getStringExtra(EXTRA_PAYLOAD));
		_json.put("purchaseToken", UUID.randomUUID().toString());
		String _data = _json.toString();
		Intent _result = new Intent();
		_result.putExtra(RESPONSE_INAPP_PURCHASE_DATA, _data);
		_result.putExtra(RESPONSE_INAPP_SIGNATURE, f_Digest(_data));
		return _result;
	}

	private static String f_Digest(String _data) {
		try {
			return Base64.encode(MessageDigest.getInstance("SHA-256").digest(_data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException _e) {
			throw new IllegalStateException(_e);
		}
	}

	private IabResult f_Result(int _response, String _message) {
		IabResult _result = new IabResult(_response, _message);
		f_Log(_result.getMessage());
		return _result;
	}

	private void f_Log(String _message) {
		if (debugLog) {
			Log.d(TAG, _message);
		}
	}
}
