// Stand-in for the SponsorPay SDK: logger writing to android.util.Log.
package com.sponsorpay.sdk.android.utils;

public class SponsorPayLogger {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg, Exception e) {
		android.util.Log.e(tag, msg, e);
	}
}
