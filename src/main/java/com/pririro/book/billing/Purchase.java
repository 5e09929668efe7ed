/*
 * Carries the data and signature of an answer that verified; BazaarBilling builds one only for an
 * OK result.
 */
package com.pririro.book.billing;

public class Purchase {

	// The store's signed purchase data and its signature
	final String signedData;
	final String signature;

	public Purchase(String signedData, String signature) {
		this.signedData = signedData;
		this.signature = signature;
	}
}
