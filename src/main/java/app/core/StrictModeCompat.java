/*
 * Adds permission for unsafe intent launches to a VmPolicy builder and returns the builder for
 * chaining.
 */
package app.core;

import android.os.StrictMode;

public abstract class StrictModeCompat {
	public static StrictMode.VmPolicy.Builder allowUnsafeIntentLaunch(StrictMode.VmPolicy.Builder builder2) {
		return builder2.permitUnsafeIntentLaunch();
	}
}
