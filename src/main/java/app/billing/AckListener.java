/*
 * Forwards the billing client's acknowledgement result to the owning BillingHelper, which logs
 * success or a warning.
 */
package app.billing;

import com.android.billingclient.api.d_2;

import app.billingapi.AckCallback;

public final class AckListener implements AckCallback {
	public final BillingHelper helper;
	
	public AckListener(BillingHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public final void onAckResult(d_2 billingResult) {
		BillingHelper.onAcknowledged(helper, billingResult);
	}
}
