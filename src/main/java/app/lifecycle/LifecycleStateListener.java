/*
 * Receives integer state changes and a Bundle in which to save state.
 */
package app.lifecycle;

import android.os.Bundle;

public interface LifecycleStateListener {
	public void onStateChanged(int state);

	public void onSaveState(Bundle bundle);
}
