// Stand-in for the Play Store's in-app billing service: billing is supported, it knows no prices, the account owns nothing, and its purchase screen is an Intent that nothing answers here.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService {
	public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

	public static int isBillingSupported(String packageName) {
		return 0;
	}

	public static Bundle getSkuDetails(String packageName, List<String> skus) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	public static Bundle getPurchases(String packageName) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		return b;
	}

	public static Intent getBuyIntent(String packageName, String sku) {
		return new Intent(BUY_ACTION).putExtra("productId", sku);
	}

	public static int consumePurchase(String packageName, String purchaseToken) {
		return 0;
	}
}
