// Stand-in for Play Billing's BillingResult (d_2).
package com.android.billingclient.api;

/** Response code of a billing call (0 ok, 3 billing unavailable). */
public class d_2 {
	private final int code;

	public d_2(int code) {
		this.code = code;
	}

	public int b() {
		return code;
	}
}
