package com.evsara.googleiap;

/**
 * Pairs a billing response code with a message; 0 is success and any other code, including the
 * negative ones IabHelper makes itself, is failure.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IAB " + message + " (response: " + response + ")";
	}
}
