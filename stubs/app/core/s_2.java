// Stand-in for Play services' TelemetryLoggingClient interface (s_2).
package app.core;

/** Logs telemetry records. */
public interface s_2 {
	e1.d_2 a(q_2 request);
}
