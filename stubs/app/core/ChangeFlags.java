// Stand-in for Play services' GmsClient callback interfaces (BaseConnectionCallbacks, BaseOnConnectionFailedListener).
package app.core;

import android.os.Bundle;

import app.common.ConnectionResult;

/** Holds the connection callback interfaces. */
public final class ChangeFlags {
	/** Connection state callbacks. */
	public interface ConnectionCallbacks {
		void onStateChanged(int state);

		void onSaveState(Bundle bundle);
	}

	/** Connection failure callback. */
	public interface ServiceResultCallbacks {
		void onResult(ConnectionResult result);
	}
}
