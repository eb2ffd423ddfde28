// Stand-in for the SponsorPay SDK: start call.
package com.sponsorpay.sdk.android;

public class SponsorPay {
	public static String start(String appId, String userId, String securityToken, android.content.Context context) {
		return appId;
	}
}
