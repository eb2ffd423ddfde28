// Stand-in for Amazon In-App Purchasing: hands out a request id; nothing completes.
package com.amazon.inapp.purchasing;

public class PurchasingManager {
	public static String initiatePurchaseRequest(String sku) {
		return java.util.UUID.randomUUID().toString();
	}
}
