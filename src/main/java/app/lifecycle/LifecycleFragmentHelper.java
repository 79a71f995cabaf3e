/*
 * Returns the helper fragment cached for a fragment manager. The cache holds weak keys and
 * WeakReference values, so a collected manager or fragment counts as a miss. A miss ends in throw
 * null, which raises a NullPointerException.
 */
package app.lifecycle;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public abstract class LifecycleFragmentHelper extends androidx.fragment.app.a_2 implements LifecycleFragment {
	private static final WeakHashMap fragmentCache = new WeakHashMap();

	public static LifecycleFragmentHelper getInstance(androidx.fragment.app.b_2 fragmentManager) {
		WeakReference ref = (WeakReference) fragmentCache.get(fragmentManager);
		LifecycleFragmentHelper fragment;
		if (ref != null && (fragment = (LifecycleFragmentHelper) ref.get()) != null) {
			return fragment;
		}

		throw null;
	}
}
