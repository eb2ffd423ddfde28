// Stand-in for the GetJar SDK: recommended prices listener.
package com.getjar.sdk.listener;

public interface RecommendedPricesListener {
	void recommendedPricesEvent(com.getjar.sdk.RecommendedPrices prices);
}
