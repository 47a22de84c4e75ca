// Stand-in for the Play Store's billing service (a billing service that can't run here). It answers
// unpaid: its catalogue gives details and prices, nothing is owned, and a purchase never completes.
// Only code among the tests may hand it a key (payment), with which it completes purchases, signed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String ACTION_BUY = "com.android.vending.billing.BUY";
	static final int OK = 0, ERROR = 6, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by SKU: the purchase data, its signature and its token. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	/** Signs completed purchases; null while unpaid. */
	public PrivateKey payment;

	public PlayStore(Context context) {
		mContext = context;
	}

	public void sell(String sku, String price, String currencyCode) throws JSONException {
		// Details hold only productId, type, price and currency code; the Play Store's SKU details
		// also carry a title and a description.
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("price", price).put("price_currency_code", currencyCode));
	}

	/** The buy screen's answer: the signed purchase once paid, else an error. */
	public Intent checkout(Intent buyIntent) throws Exception {
		if (payment == null) return new Intent().putExtra("RESPONSE_CODE", ERROR);
		String sku = buyIntent.getStringExtra("sku"), token = sku + "." + System.nanoTime();
		String data = new JSONObject().put("packageName", mContext.getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buyIntent.getStringExtra("payload"))
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(payment);
		signer.update(data.getBytes("UTF-8"));
		String[] purchase = { data, Base64.getEncoder().encodeToString(signer.sign()), token };
		mOwned.put(sku, purchase);
		return new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? OK : ERROR;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) details.add(mCatalogue.get(sku).toString());
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		if (mOwned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
		Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("payload", developerPayload);
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuationToken are ignored, and no INAPP_CONTINUATION_TOKEN is returned, so
		// all owned items come in one answer; the Play Store can page long purchase lists.
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
