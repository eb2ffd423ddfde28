// Stand-in for the GetJar SDK: the recommended price is the asked one.
package com.getjar.sdk;

public class RecommendedPrices {
	public Integer getRecommendedPrice(Pricing p) {
		return p.getPrice();
	}
}
