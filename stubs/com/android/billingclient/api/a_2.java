// Stand-in for Play Billing's BillingClient (a_2); it always answers unpaid unless a test fills purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.billingapi.AckCallback;
import app.billingapi.AckParams;
import app.billingapi.BillingListener;
import app.billingapi.PurchaseDetailsCallback;
import app.billingapi.PurchaseQueryCallback;
import app.billingapi.SetupFinishedListener;

/** Billing client that connects, finds no purchase and cannot sell. */
public class a_2 {
	/** The purchases the query reports; empty, only tests add to it. */
	public static final List<Purchase> purchases = new ArrayList<>();
	private final BillingListener listener;

	a_2(BillingListener listener) {
		this.listener = listener;
	}

	public static Builder c(Context context) {
		return new Builder();
	}

	/** Answers on the main thread once the call has returned, as the bound billing service does. */
	public void f(SetupFinishedListener setupListener) {
		new Handler(Looper.getMainLooper()).post(() -> setupListener.onSetupFinished(new d_2(0)));
	}

	public void d(String skuType, PurchaseQueryCallback callback) {
		callback.onQueryResult(new d_2(0), purchases);
	}

	public void e(f_2 params, PurchaseDetailsCallback callback) {
		callback.onDetailsResult(new d_2(0), List.of(new SkuDetails()));
	}

	public d_2 b(Activity activity, c_2 params) {
		d_2 result = new d_2(3);
		listener.onPurchasesUpdated(result, new ArrayList<Purchase>());
		return result;
	}

	public void a(AckParams params, AckCallback callback) {
		callback.onAckResult(new d_2(3));
	}

	/** Builds the client around its purchases-updated listener. */
	public static class Builder {
		private BillingListener listener;

		public Builder d(BillingListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder b() {
			return this;
		}

		public a_2 a() {
			return new a_2(listener);
		}
	}
}
