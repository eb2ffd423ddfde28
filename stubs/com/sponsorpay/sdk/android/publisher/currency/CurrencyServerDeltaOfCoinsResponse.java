// Stand-in for the SponsorPay SDK: coins handed over.
package com.sponsorpay.sdk.android.publisher.currency;

public class CurrencyServerDeltaOfCoinsResponse extends CurrencyServerAbstractResponse {
	private final double delta;

	public CurrencyServerDeltaOfCoinsResponse(double delta) {
		this.delta = delta;
	}

	public double getDeltaOfCoins() {
		return delta;
	}
}
