// Stand-in for the SponsorPay SDK: currency server listener.
package com.sponsorpay.sdk.android.publisher.currency;

public interface SPCurrencyServerListener {
	void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse r);

	void onSPCurrencyServerError(CurrencyServerAbstractResponse r);
}
