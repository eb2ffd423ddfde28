// Stand-in for the GrowMobile SDK: does nothing.
package com.growmobile;

public class GrowMobileSDK {
	public static void initialize(android.content.Context ctx, String key, String secret) {
	}

	public static void reportOpen() {
	}

	public static void reportInAppPurchase(String currency, float price) {
	}
}
