/*
 * Callback that is handed a ConnectionResult through onResult.
 */
package app.lifecycle;

import connection.ConnectionResult;

public interface ConnectionResultListener {
	public void onResult(ConnectionResult result);
}
