// Stand-in for the Aarki SDK: the offer screen is an Intent started.
package com.aarki;

public class AarkiOfferActivity {
	public static void launch(android.app.Activity activity, String placementId) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> activity.startActivity(new android.content.Intent("com.aarki.OFFERS").putExtra("placementId", placementId)));
	}
}
