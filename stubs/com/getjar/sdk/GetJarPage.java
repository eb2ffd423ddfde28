// Stand-in for the GetJar SDK: the purchase page is an Intent started; unpaid until its receiver is sent to.
package com.getjar.sdk;

public class GetJarPage {
	private final GetJarContext context;
	private Product product;

	public GetJarPage(GetJarContext context) {
		this.context = context;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void showPage() {
		android.content.Intent i = new android.content.Intent("com.getjar.PAGE").putExtra("productId", product == null ? null : product.getProductId()).putExtra("rewardsReceiver", (android.os.Parcelable) context.receiver);
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> context.activity.startActivity(i));
	}
}
