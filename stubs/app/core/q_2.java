// Stand-in for Play services' TelemetryData (q_2).
package app.core;

/** A telemetry record. */
public class q_2 {
}
