// Stand-in for the SponsorPay SDK: offer wall Intent and coins earned on it.
package com.sponsorpay.sdk.android.publisher;

import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;

public class SponsorPayPublisher {
	private static int earned;

	public static synchronized void earnCoins(int coins) {
		earned += coins;
	}

	public static android.content.Intent getIntentForOfferWallActivity(android.content.Context context, Boolean shouldStayOpen, String currencyName, java.util.HashMap<String, String> customParams) {
		return new android.content.Intent("com.sponsorpay.OFFER_WALL");
	}

	/**
	 * Coins come from earnCoins, then reset; SponsorPay's SDK asks its currency server.
	 */
	public static void requestNewCoins(android.content.Context context, SPCurrencyServerListener listener, String currencyName) {
		int amount;
		synchronized (SponsorPayPublisher.class) {
			amount = earned;
			earned = 0;
		}
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onSPCurrencyDeltaReceived(new CurrencyServerDeltaOfCoinsResponse(amount)));
	}
}
