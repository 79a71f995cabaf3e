// Stand-in for Play Billing's BillingFlowParams (c_2) and its builder.
package com.android.billingclient.api;

/** Parameters of a purchase launch. */
public class c_2 {
	public static Builder a() {
		return new Builder();
	}

	/** Builds the launch parameters. */
	public static class Builder {
		public Builder b(SkuDetails skuDetails) {
			return this;
		}

		public c_2 a() {
			return new c_2();
		}
	}
}
