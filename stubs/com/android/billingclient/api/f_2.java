// Stand-in for Play Billing's SkuDetailsParams (f_2) and its builder (f_2.a_2).
package com.android.billingclient.api;

import java.util.List;

/** Parameters of a product query. */
public class f_2 {
	public static a_2 c() {
		return new a_2();
	}

	/** Builds the query parameters. */
	public static class a_2 {
		public a_2 b(List<String> skus) {
			return this;
		}

		public a_2 c(String skuType) {
			return this;
		}

		public f_2 a() {
			return new f_2();
		}
	}
}
