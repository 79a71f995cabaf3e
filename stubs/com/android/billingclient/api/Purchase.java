// Stand-in for Play Billing's Purchase.
package com.android.billingclient.api;

import java.util.List;

/** A purchase: its token and the products it holds. */
public class Purchase {
	private final String token;
	private final List<String> skus;

	public Purchase(String token, List<String> skus) {
		this.token = token;
		this.skus = skus;
	}

	public List<String> d() {
		return skus;
	}

	public String b() {
		return token;
	}
}
