// Stand-in for the GetJar SDK: an asked price.
package com.getjar.sdk;

public class Pricing {
	private final int price;

	public Pricing(int price) {
		this.price = price;
	}

	public int getPrice() {
		return price;
	}
}
