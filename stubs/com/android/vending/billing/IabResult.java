package com.android.vending.billing;

/**
 * Stand-in for the in-app billing helper's result (the billing service is not rebuilt here):
 * a response code, 0 for success, and a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int _response, String _message) {
		response = _response;
		message = _message + " (response: " + _response + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
