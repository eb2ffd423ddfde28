// Stand-in for the SponsorPay SDK: base currency server response.
package com.sponsorpay.sdk.android.publisher.currency;

public abstract class CurrencyServerAbstractResponse {
}
