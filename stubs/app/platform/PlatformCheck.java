// Stand-in for Play services' util.PlatformVersion.
package app.platform;

import android.os.Build;

/** Platform level checks. */
public final class PlatformCheck {
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}
}
