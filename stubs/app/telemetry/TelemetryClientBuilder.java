// Stand-in for Play services' telemetry AbstractClientBuilder.
package app.telemetry;

/** Builds the telemetry client. */
public class TelemetryClientBuilder extends q0.a_2.a_3 {
}
