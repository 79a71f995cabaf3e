/*
 * Manages one bound-service connection for a ServiceKey and passes its connect and disconnect
 * events to every registered ServiceConnection. bindService binds through the manager's service
 * helper and, on success, posts a delayed message with code 1 keyed by the ServiceKey.
 * onServiceConnected, onServiceDisconnected and unbindService remove that message. The connection
 * callbacks update the binder, component name and state while holding the manager's lock. The
 * state field starts at 2, becomes 3 when a bind starts and 1 once connected, and returns to 2
 * after a failed bind, an unbind or a disconnect.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import app.platform.PlatformCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

final class ServiceBinding implements android.content.ServiceConnection, ServiceConnectionTracker {
	final ConnectionManager manager;
	private final ServiceKey key;
	/**
	 * Maps each registered connection to a callback. Only the callbacks (the values) are notified;
	 * the keys serve for lookup and removal.
	 */
	private final Map connections;// ServiceConnection, ServiceConnection
	private boolean bound;
	private int state;
	private IBinder binder;
	private ComponentName componentName;
	
	public ServiceBinding(ConnectionManager manager, ServiceKey key) {
		this.manager = manager;
		this.key = key;
		connections = new HashMap();
		state = 2;
	}
	
	public final int getState() {
		return state;
	}
	
	public final ComponentName getComponentName() {
		return componentName;
	}
	
	public final IBinder getBinder() {
		return binder;
	}
	
	public final void addConnection(ServiceConnection connection, ServiceConnection callback, String tag) {
		connections.put(connection, callback);
	}
	
	public final void bindService(String tag, Executor executor) {
		state = 3;
		// The previous VM policy is saved so the finally block restores it whether binding
		// succeeds, fails or throws.
		StrictMode.VmPolicy old_Policy = StrictMode.getVmPolicy();
		if (PlatformCheck.isSupported()) {
			StrictMode.setVmPolicy(StrictModeCompat.allowUnsafeIntentLaunch(new StrictMode.VmPolicy.Builder(old_Policy)).build());
		}

		try {
			bound = ConnectionManager.getServiceHelper(this.manager).bindService(ConnectionManager.getContext(this.manager), tag, key.toIntent(ConnectionManager.getContext(this.manager)), this, 4225, executor);
			if (bound) {
				Message message = ConnectionManager.getHandler(manager).obtainMessage(1, key);
				ConnectionManager.getHandler(manager).sendMessageDelayed(message, ConnectionManager.getRetryDelay(manager));
				
			} else {
				// A failed bind still calls unbindService, and any IllegalArgumentException raised
				// by that call is ignored.
				state = 2;

				try {
					ConnectionManager.getServiceHelper(manager).unbindService(ConnectionManager.getContext(manager), this);
				} catch (IllegalArgumentException ignored) {

				}
			}
		} finally {
			StrictMode.setVmPolicy(old_Policy);
		}
	}
	
	public final void removeConnection(ServiceConnection connection, String tag) {
		connections.remove(connection);
	}
	
	public final void unbindService(String tag) {
		ServiceKey rawkey = this.key;
		ConnectionManager.getHandler(manager).removeMessages(1, rawkey);
		ConnectionManager.getServiceHelper(manager).unbindService(ConnectionManager.getContext(manager), this);
		bound = false;
		state = 2;
	}
	
	public final boolean hasConnection(ServiceConnection connection) {
		return connections.containsKey(connection);
	}
	
	public final boolean hasNoConnections() {
		return connections.isEmpty();
	}
	
	public final boolean isBound() {
		return bound;
	}
	
	@Override
	public final void onBindingDied(ComponentName name) {
		// A dead binding is handled exactly like a disconnect.
		onServiceDisconnected(name);
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		synchronized (ConnectionManager.getLock(manager)) {
			ConnectionManager.getHandler(manager).removeMessages(1, key);
			binder = service;
			componentName = name;
			for (ServiceConnection connection : (Iterable<ServiceConnection>) connections.values()) {
				connection.onServiceConnected(name, service);
			}
			// State becomes 1 only after every callback has been notified.
			state = 1;
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		synchronized (ConnectionManager.getLock(manager)) {
			Handler handler = ConnectionManager.getHandler(manager);
			ServiceKey serviceKey = this.key;
			int flags = 2 & 1;
			handler.removeMessages(1, serviceKey);
			binder = null;
			componentName = name;
			for (ServiceConnection connection : (Iterable<ServiceConnection>) connections.values()) {
				connection.onServiceDisconnected(name);
			}
			state = 2;
		}
	}
}
