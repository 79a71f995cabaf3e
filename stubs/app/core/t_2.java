// Stand-in for Play services' TelemetryLoggingOptions (t_2).
package app.core;

import android.os.Bundle;

/** Options of the telemetry client. */
public class t_2 implements q0.a_2.d_2 {
	public Bundle b() {
		return null;
	}
}
