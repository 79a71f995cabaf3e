// Stand-in for Play services' IClientTelemetryService proxy.
package app.telemetry;

import android.os.IBinder;

import app.core.q_2;
import app.ipc.InterfaceProxy;

/** Client side of the telemetry service. */
public class TelemetryServiceInterface extends InterfaceProxy {
	public TelemetryServiceInterface(IBinder binder) {
		super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
	}

	public void invoke(q_2 request) {
	}
}
