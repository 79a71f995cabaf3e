/*
 * Carries the Activity alongside the helper so that, when SKU details arrive, BillingHelper can
 * launch the purchase flow from that Activity.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.d_2;

import app.billingapi.PurchaseDetailsCallback;

import java.util.List;

public final class PurchaseLaunchListener implements PurchaseDetailsCallback {
	public final BillingHelper helper;
	public final Activity activity;
	
	public PurchaseLaunchListener(BillingHelper helper, Activity activity) {
		this.helper = helper;
		this.activity = activity;
	}
	
	@Override
	public final void onDetailsResult(d_2 billingResult, List skuDetailsList) {
		BillingHelper.onLaunchPurchase(helper, activity, billingResult, skuDetailsList);
	}
}
