// Stand-in for Play services' LifecycleFragmentImpl.
package app.lifecycle;

import android.os.Bundle;

/** Fragment that holds lifecycle callbacks. */
public class LifecycleCallbackFragment {
	public static int getLifecycleState(LifecycleCallbackFragment fragment) {
		return 0;
	}

	public static Bundle getSavedState(LifecycleCallbackFragment fragment) {
		return null;
	}
}
