// Stand-in for Play services' wrappers.PackageManagerWrapper.
package app.instantapp;

import android.content.Context;

/** Per-process client kept by ServiceHolder. */
public class ServiceClient {
	public ServiceClient(Context context) {
	}
}
