// Stand-in for Play Billing's BillingClientStateListener.
package app.billingapi;

import com.android.billingclient.api.d_2;

/** Receives the end of the billing set-up and the loss of the connection. */
public interface SetupFinishedListener {
	void onBillingServiceDisconnected();

	void onSetupFinished(d_2 billingResult);
}
