/*
 * Wraps a billing client for one in-app SKU and reports outcomes through PurchaseCallbacks.
 * connect must run first: it builds the client with this object as the purchase-update listener
 * and, once setup finishes, queries owned purchases with startup set to true. requestPurchase
 * fetches SKU details, PurchaseLaunchListener then starts the purchase flow, and the result
 * arrives in onPurchasesUpdated with startup false. The static on* methods let the listener
 * classes reach the private handlers.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.d_2;

import java.util.ArrayList;
import java.util.List;

import app.billingapi.AckParams;
import app.billingapi.BillingListener;
import app.billingapi.SetupFinishedListener;

public class BillingHelper implements BillingListener {
	PurchaseCallbacks listener;
	/**
	 * Null until connect runs; requestPurchase and queryPurchases dereference it, so both need
	 * connect first.
	 */
	private com.android.billingclient.api.a_2 billingClient;
	boolean debug = false;
	String tag = "IabHelper";
	interface PurchaseCallbacks {
		void onDisconnected();
		void onPurchaseUnavailable(boolean isStartup);
		void onPurchaseRestored(boolean isStartup);
	}
	
	public BillingHelper(PurchaseCallbacks listener) {
		this.listener = listener;
	}
	
	public static void onQueryPurchases(BillingHelper paramBillingHelper, boolean startup, d_2 billingResult, List<Purchase> purchaseList) {
		paramBillingHelper.handleQueryResult(startup, billingResult, purchaseList);
	}
	
	public static void onAcknowledged(BillingHelper paramBillingHelper, d_2 billingResult) {
		paramBillingHelper.handleAckResult(billingResult);
	}
	
	public static void onLaunchPurchase(BillingHelper paramBillingHelper, Activity activity, d_2 billingResult, List<SkuDetails> skuDetailsList) {
		paramBillingHelper.launchPurchaseFlow(activity, billingResult, skuDetailsList);
	}
	
	private void launchPurchaseFlow(Activity activity, d_2 billingResult, List<SkuDetails> skuDetailsList) {
		// A non-zero result code means the details query failed and no flow is launched. Only the
		// first SKU detail is used because the query asks for a single SKU.
		if (billingResult.b() != 0) {
			return;
		}
		com.android.billingclient.api.SkuDetails skuDetails = skuDetailsList.get(0);
		com.android.billingclient.api.c_2 launchFlowParams = com.android.billingclient.api.c_2.a().b(skuDetails).a();
		billingClient.b(activity, launchFlowParams);
	}
	
	private void handleAckResult(d_2 paramBillingResult) {
		if (paramBillingResult.b() == 0) {
			logDebug("ACK OK");
			return;
		}
		logWarning("ACK failed:" + paramBillingResult.toString());
	}
	
	private void handleQueryResult(boolean startup, d_2 billingResult, List<Purchase> purchaseList) {
		if (billingResult.b() != 0) {
			listener.onPurchaseUnavailable(startup);
			return;
		}
		for (Purchase purchase: purchaseList) {
			// The first purchase whose d() value contains the SKU string restores the purchase and
			// ends the scan. No match, or an empty list, reports unavailable.
			if (purchase.d().contains("optimizer_pro")) {
				listener.onPurchaseRestored(startup);
				return;
			}
		}
		
		listener.onPurchaseUnavailable(startup);
	}
	
	@Override
	public void onPurchasesUpdated(d_2 billingResult, List purchaseList) {
		// Unlike the startup query, a match here is also acknowledged using the token from
		// purchase.b(). A failed result or no match falls through to report unavailable with
		// startup false.
		if (billingResult.b() == 0) {
			for (Purchase purchase: (List<Purchase>) purchaseList) {
				if (purchase.d().contains("optimizer_pro")) {
					listener.onPurchaseRestored(false);
					AckParams ackParams = AckParams.newBuilder().setPurchaseToken(purchase.b()).build();
					billingClient.a(ackParams, new AckListener(this));
					return;
				}
			}
		}
		listener.onPurchaseUnavailable(false);
	}
	
	public void connect(Context activity) {
		billingClient = com.android.billingclient.api.a_2.c(activity).d(this).b().a();
		billingClient.f(new SetupFinishedListener() {
			@Override
			public void onBillingServiceDisconnected() {
				listener.onDisconnected();
			}
			
			@Override
			public void onSetupFinished(d_2 billingResult) {
				// The startup query runs whatever the setup result code is, so a failed setup
				// surfaces as an unavailable report with startup true.
				queryPurchases(true);
			}
		});
	}
	
	public void requestPurchase(Activity activity) {
		List<String> skuList = new ArrayList<>();
		skuList.add("optimizer_pro");
		com.android.billingclient.api.f_2.a_2 params = com.android.billingclient.api.f_2.c();
		params.b(skuList).c("inapp");
		billingClient.e(params.a(), new PurchaseLaunchListener(this, activity));
	}
	
	void logDebug(String message) {
		if (debug) Log.d(tag, message);
	}
	
	void logWarning(String message) {
		Log.w(tag, "In-app billing warning: " + message);
	}
	
	void queryPurchases(boolean startup) {
		billingClient.d("inapp", new PurchaseQueryListener(this, startup));
	}
}
