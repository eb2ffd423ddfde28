// Stand-in for the GetJar SDK: a product to buy.
package com.getjar.sdk;

public abstract class Product {
	private final String productId, productName, productDescription;
	private final long amount;

	public Product(String productId, String productName, String productDescription, long amount) {
		this.productId = productId;
		this.productName = productName;
		this.productDescription = productDescription;
		this.amount = amount;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public long getAmount() {
		return amount;
	}
}
