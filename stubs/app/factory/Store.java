// Stand-in for a Dagger-built Play services backend class (MetadataBackendRegistry).
package app.factory;

import android.content.Context;

/** Object built by StoreFactory. */
public class Store {
	public Store(Context context, ContextCache cache) {
	}
}
