// Stand-in for Play services' ConnectionResult.
package connection;

/** Outcome code of a connection attempt. */
public class ConnectionResult {
	public ConnectionResult(int code) {
	}
}
