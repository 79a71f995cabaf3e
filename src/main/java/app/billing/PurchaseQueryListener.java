/*
 * Passes a purchase-query result to BillingHelper together with the flag it was created with.
 * BillingHelper treats that flag as the startup flag.
 */
package app.billing;

import com.android.billingclient.api.d_2;

import app.billingapi.PurchaseQueryCallback;

import java.util.List;

public final class PurchaseQueryListener implements PurchaseQueryCallback {
	public final BillingHelper helper;
	public final boolean premium;
	
	public PurchaseQueryListener(BillingHelper helper, boolean premium) {
		this.helper = helper;
		this.premium = premium;
	}
	
	@Override
	public final void onQueryResult(d_2 billingResult, List purchaseList) {
		BillingHelper.onQueryPurchases(helper, premium, billingResult, purchaseList);
	}
}
