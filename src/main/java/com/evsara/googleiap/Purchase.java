/*
 * Parses one purchase JSON, keeping the raw text for dumpToString along with its orderId,
 * productId and purchaseToken fields; optString turns a missing field into an empty string.
 * importFromString returns null instead of throwing on bad or null input.
 */
package com.evsara.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String json;
	private final String orderId;
	private final String sku;
	private final String token;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
	}

	public static Purchase importFromString(String s) {
		try {
			return new Purchase(s);
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	public String dumpToString() {
		return json;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
