// Stand-in for the GetJar SDK: answers recommended prices.
package com.getjar.sdk;

import com.getjar.sdk.listener.RecommendedPricesListener;

public class Localization {
	public Localization(GetJarContext context) {
	}

	public void getRecommendedPricesAsync(java.util.List<Pricing> prices, RecommendedPricesListener l) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> l.recommendedPricesEvent(new RecommendedPrices()));
	}
}
