/*
 * Adapts an Android Handler to the Executor interface: each task is posted to the handler and runs
 * on that handler's looper thread.
 */
package app.lifecycle;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
	public final Handler handler;

	public HandlerExecutor(Handler handler) {
		this.handler = handler;
	}

	@Override
	public final void execute(Runnable looper) {
		handler.post(looper);
	}
}
