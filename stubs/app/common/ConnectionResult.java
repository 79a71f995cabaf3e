// Stand-in for Play services' ConnectionResult as seen from the GmsClient callbacks.
package app.common;

/** Outcome code of a connection attempt. */
public class ConnectionResult extends connection.ConnectionResult {
	public ConnectionResult(int code) {
		super(code);
	}
}
