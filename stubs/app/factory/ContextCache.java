// Stand-in for a Dagger-built Play services backend class (CreationContextFactory).
package app.factory;

import android.content.Context;

/** Object built by CacheFactory. */
public class ContextCache {
	public ContextCache(Context context, l0.a_2 settings, l0.a_2 store) {
	}
}
