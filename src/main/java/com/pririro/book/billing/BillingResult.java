/*
 * Pairs a response code with a message. Only OK counts as success, so isFailure holds for
 * CANCELLED, UNAVAILABLE, UNVERIFIED and any other code; toString shows both.
 */
package com.pririro.book.billing;

public class BillingResult {

	public static final int OK = 0, CANCELLED = 1, UNAVAILABLE = 3, UNVERIFIED = 5;

	int response;
	String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
