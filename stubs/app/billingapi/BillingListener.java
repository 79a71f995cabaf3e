// Stand-in for Play Billing's PurchasesUpdatedListener.
package app.billingapi;

import com.android.billingclient.api.d_2;

import java.util.List;

/** Receives the purchases after a purchase launch. */
public interface BillingListener {
	void onPurchasesUpdated(d_2 billingResult, List purchaseList);
}
