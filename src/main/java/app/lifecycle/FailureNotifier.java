/*
 * When run, fetches the coordinator's result listener and passes it a new ConnectionResult built
 * with code 4.
 */
package app.lifecycle;

import connection.ConnectionResult;

final class FailureNotifier implements Runnable {
	final RequestCoordinator owner;

	FailureNotifier(RequestCoordinator owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		RequestCoordinator.getResultListener(this.owner).onResult(new ConnectionResult(4));
	}
}
