// Stand-in for the Tapjoy SDK: the offer screen is an Intent started.
package com.tapjoy;

public class TapjoyConnect {
	private static TapjoyConnect instance;
	private final android.content.Context ctx;

	private TapjoyConnect(android.content.Context ctx) {
		this.ctx = ctx;
	}

	public static void requestTapjoyConnect(android.content.Context ctx, String appID, String secretKey) {
		// Ignores ID and key, which Tapjoy's SDK sends to its server.
		instance = new TapjoyConnect(ctx);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void showOffers() {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> ctx.startActivity(new android.content.Intent("com.tapjoy.OFFERS").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)));
	}
}
