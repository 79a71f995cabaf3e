/*
 * Wraps the Activity that lifecycle code is attached to; the constructor checks it for null, and
 * the helper answers queries about that host.
 */
package app.lifecycle;

import android.app.Activity;

import app.core.Preconditions;

public class LifecycleHelper {
	private final Object host;

	public LifecycleHelper(Activity activity) {
		Preconditions.checkNotNull(activity, "Activity must not be null");
		this.host = activity;
	}

	public final Activity getActivity() {
		return (Activity) this.host;
	}

	/**
	 * Passes the host to b_2.a, then returns null in every case.
	 */
	public final androidx.fragment.app.b_2 getFragment() {
		android.support.v4.media.session.b_2.a(this.host);
		return null;
	}

	public final boolean hasActivity() {
		return this.host instanceof Activity;
	}

	public final boolean isFragmentBased() {
		return false;
	}
}
