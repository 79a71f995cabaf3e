/*
 * Adapts a LifecycleStateListener to ChangeFlags.ConnectionCallbacks, forwarding state changes and
 * state saving to it unchanged.
 */
package app.core;

import android.os.Bundle;

import app.lifecycle.LifecycleStateListener;

final class ConnectionCallbacksAdapter implements ChangeFlags.ConnectionCallbacks {
	
	final LifecycleStateListener ConnectionFlags;
	
	ConnectionCallbacksAdapter(LifecycleStateListener ConnectionFlags) {
		this.ConnectionFlags = ConnectionFlags;
	}
	
	@Override
	public final void onStateChanged(int state) {
		this.ConnectionFlags.onStateChanged(state);
	}
	
	@Override
	public final void onSaveState(Bundle bundle) {
		this.ConnectionFlags.onSaveState(bundle);
	}
}
