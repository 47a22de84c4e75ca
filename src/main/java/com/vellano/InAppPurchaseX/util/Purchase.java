package com.vellano.InAppPurchaseX.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase data JSON that the Play Store signed. */
public class Purchase {
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
