// Stand-in for Play Billing's AcknowledgePurchaseResponseListener.
package app.billingapi;

import com.android.billingclient.api.d_2;

/** Receives the result of acknowledging a purchase. */
public interface AckCallback {
	void onAckResult(d_2 billingResult);
}
