// Stand-in for Play services' GmsClientSupervisor connection key (ConnectionStatusConfig).
package app.core;

import android.content.Context;
import android.content.Intent;

/** Names the service to bind. */
public class ServiceKey {
	public Intent toIntent(Context context) {
		return null;
	}
}
