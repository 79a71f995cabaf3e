// Stand-in for Play Billing's SkuDetailsResponseListener.
package app.billingapi;

import com.android.billingclient.api.d_2;

import java.util.List;

/** Receives the products of a product query. */
public interface PurchaseDetailsCallback {
	void onDetailsResult(d_2 billingResult, List skuDetailsList);
}
