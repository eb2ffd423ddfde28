// Stand-in for the Flurry SDK: a full-screen ad is an Intent started, only in a session with ads initialized.
package com.flurry.android;

public class FlurryAgent {
	private static boolean session, ads;

	public static void onStartSession(android.content.Context ctx, String apiKey) {
		session = true;
	}

	public static void initializeAds(android.content.Context ctx) {
		ads = true;
	}

	public static void onEndSession(android.content.Context ctx) {
		session = false;
	}

	public static void displayAd(android.content.Context ctx, String adSpace) {
		if (session && ads)
			new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> ctx.startActivity(new android.content.Intent("com.flurry.FULLSCREEN_AD").putExtra("adSpace", adSpace).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)));
	}
}
