// Stand-in for Google Play's in-app billing service: the billing service is not rebuilt here. It sells
// the items of a catalog that its caller fills and keeps the purchases owned; an owned item is not sold again
// until it is consumed. It answers unpaid: nothing is owned and the purchase screen that BUY_INTENT opens
// answers nothing until a caller plays it; only pay(sku), a test's own call, makes a purchase owned and gives
// the paid answer.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> payloads = new LinkedHashMap<String, String>();
	/** Owned purchases: token to purchase JSON. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private int orders = 0;

	public InAppBillingStandIn(Context context) {
		this.context = context;
	}

	public synchronized void addItem(String sku, String price, String title, String description) throws JSONException {
		catalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", description));
	}

	/**
	 * A test's own call: the buyer pays for sku. The purchase becomes owned, and the returned data is
	 * the purchase screen's answer, to go back with RESULT_OK.
	 */
	public synchronized Intent pay(String sku) throws Exception {
		String token = context.getPackageName() + "." + sku + ".token" + (++orders);
		String json = new JSONObject().put("orderId", "order." + orders).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payloads.get(sku)).put("purchaseToken", token).toString();
		owned.put(token, json);
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", sign(json));
	}

	private static String sign(String json) throws Exception {
		// This is a Base64 SHA-256 digest of the JSON, not the RSA signature that Google Play
		// makes with the app's key.
		return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (catalog.containsKey(sku))
				details.add(catalog.get(sku).toString());
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!catalog.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		if (getPurchases(apiVersion, packageName, type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return answer;
		}
		payloads.put(sku, developerPayload);
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		Bundle answer = new Bundle();
		try {
			// continuationToken and type are ignored, so every owned purchase comes in one answer,
			// where Google Play can page them.
			for (String json : owned.values()) {
				skus.add(new JSONObject(json).getString("productId"));
				data.add(json);
				signatures.add(sign(json));
			}
		} catch (Exception e) {
			answer.putInt("RESPONSE_CODE", ERROR);
			return answer;
		}
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
