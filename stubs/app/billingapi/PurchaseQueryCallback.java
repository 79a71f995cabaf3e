// Stand-in for Play Billing's PurchasesResponseListener.
package app.billingapi;

import com.android.billingclient.api.d_2;

import java.util.List;

/** Receives the purchases of a purchases query. */
public interface PurchaseQueryCallback {
	void onQueryResult(d_2 billingResult, List purchaseList);
}
