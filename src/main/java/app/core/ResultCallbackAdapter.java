/*
 * Adapts a ConnectionResultListener to ChangeFlags.ServiceResultCallbacks, forwarding each
 * connection result unchanged.
 */
package app.core;

import app.common.ConnectionResult;

import app.lifecycle.ConnectionResultListener;

final class ResultCallbackAdapter implements ChangeFlags.ServiceResultCallbacks {
	
	final ConnectionResultListener ConnectionResultListener;
	
	ResultCallbackAdapter(ConnectionResultListener ConnectionResultListener) {
		this.ConnectionResultListener = ConnectionResultListener;
	}
	
	@Override
	public final void onResult(ConnectionResult result) {
		this.ConnectionResultListener.onResult(result);
	}
}
