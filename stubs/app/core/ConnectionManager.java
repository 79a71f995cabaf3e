// Stand-in for Play services' GmsClientSupervisor implementation and its ConnectionTracker.
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;

import java.util.concurrent.Executor;

/** Owns the service bindings. */
public class ConnectionManager {
	public static ServiceHelper getServiceHelper(ConnectionManager manager) {
		return null;
	}

	public static Context getContext(ConnectionManager manager) {
		return null;
	}

	public static Handler getHandler(ConnectionManager manager) {
		return null;
	}

	public static long getRetryDelay(ConnectionManager manager) {
		return 0;
	}

	public static Object getLock(ConnectionManager manager) {
		return manager;
	}

	/** Binds and unbinds services. */
	public static class ServiceHelper {
		/**
		 * Binds nothing and returns false here, unlike Play services, which asks the system to
		 * bind.
		 */
		public boolean bindService(Context context, String tag, Intent intent, ServiceConnection connection, int flags, Executor executor) {
			return false;
		}

		public void unbindService(Context context, ServiceConnection connection) {
		}
	}
}
