// Stand-in for Play services' util.PlatformVersion check for API 33.
package app.ipc;

import android.os.Build;

/** Platform level check for receiver flags. */
public final class ApiLevel {
	public static boolean isModernApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}
}
