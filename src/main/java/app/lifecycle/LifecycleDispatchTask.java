/*
 * Brings a callback up to its owner fragment's current lifecycle state. It calls the callback's
 * stage methods in a fixed order, and calls each one only if the state has reached that stage. The
 * first stage receives the bundle saved under the callback's key, or null when the owner has no
 * saved state.
 */
package app.lifecycle;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleDispatchTask implements Runnable {
	final LifecycleCallbackFragment owner;
	final LifecycleCallback callback;
	final String key;

	LifecycleDispatchTask(LifecycleCallbackFragment owner, LifecycleCallback callback, String key) {
		this.owner = owner;
		this.callback = callback;
		this.key = key;
	}

	@Override
	public final void run() {
		Bundle saveState = null;
		// The state is read again before every step, so a state change made by one call affects
		// the later ones; for example, at state 3, f, j and h run while k and g are skipped.
		if (LifecycleCallbackFragment.getLifecycleState(this.owner) > 0) {
			LifecycleCallback callback = this.callback;
			if (LifecycleCallbackFragment.getSavedState(this.owner) != null) {
				saveState = LifecycleCallbackFragment.getSavedState(this.owner).getBundle(this.key);
			}
			callback.f(saveState);
		}
		if (LifecycleCallbackFragment.getLifecycleState(this.owner) >= 2) {
			this.callback.j();
		}
		if (LifecycleCallbackFragment.getLifecycleState(this.owner) >= 3) {
			this.callback.h();
		}
		if (LifecycleCallbackFragment.getLifecycleState(this.owner) >= 4) {
			this.callback.k();
		}
		if (LifecycleCallbackFragment.getLifecycleState(this.owner) >= 5) {
			this.callback.g();
		}
	}
}
