/*
 * Holds a coordinator and one PendingRequest so RequestCoordinator.handleRequest can run for them
 * later, on whatever executor the task is posted to.
 */
package app.lifecycle;

import requests.PendingRequest;

final class DeliverTask implements Runnable {
	final RequestCoordinator owner;
	final PendingRequest request;

	DeliverTask(RequestCoordinator owner, PendingRequest request) {
		this.owner = owner;
		this.request = request;
	}

	@Override
	public final void run() {
		RequestCoordinator.handleRequest(this.owner, this.request);
	}
}
