/*
 * Reads productId and price from one SKU details JSON; the constructor is package-private, so
 * IabHelper's inventory query builds these objects.
 */
package com.evsara.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String sku;
	private final String price;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		price = o.optString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
