/*
 * Callback pair reporting whether verifying a transaction succeeded and, if so, whether it was
 * valid.
 */
package com.evsara.snsutils;

public interface SNSPaymentSendListener {
	public void onVerifySuccess(boolean isValid, String transaction);

	public void onVerifyFailed(String transaction);
}
