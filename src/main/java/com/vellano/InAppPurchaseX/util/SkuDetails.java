/*
 * Reads a product listing's id, price and currency code from SKU details JSON. optString gives an
 * empty string for a missing field, so only malformed JSON throws.
 */
package com.vellano.InAppPurchaseX.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's listing, read from the Play Store's SKU details JSON. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mPriceCurrency;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceCurrency = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrency() {
		return mPriceCurrency;
	}
}
