// Stand-in for the GetJar SDK: a consumable product.
package com.getjar.sdk;

public class ConsumableProduct extends Product {
	public ConsumableProduct(String id, String name, String description, int amount) {
		super(id, name, description, amount);
	}
}
