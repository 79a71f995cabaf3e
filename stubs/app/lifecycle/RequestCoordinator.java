// Stand-in for Play services' SignInCoordinator.
package app.lifecycle;

import requests.PendingRequest;

/** Delivers sign-in results. */
public class RequestCoordinator {
	public static void handleRequest(RequestCoordinator coordinator, PendingRequest request) {
	}

	public static ConnectionResultListener getResultListener(RequestCoordinator coordinator) {
		return null;
	}
}
