/*
 * Lazily creates one ServiceClient on the first request and returns that same instance on every
 * later call.
 */
package app.instantapp;

import android.content.Context;

/** Keeps a single shared client per process. */
public class ServiceHolder {

  private static final ServiceHolder instance = new ServiceHolder();

  private ServiceClient client = null;

  public static ServiceClient getClient(Context context) {
    return instance.obtainClient(context);
  }

  /**
   * Synchronizing on the holder means concurrent first calls build only one client. It binds the
   * application context when there is one, so only the first caller's context matters.
   */
  public final ServiceClient obtainClient(Context context) {
    synchronized (this) {
      if (client == null) {
        Context appContext;
        if (context.getApplicationContext() != null) {
          appContext = context.getApplicationContext();
        } else {
          appContext = context;
        }
        client = new ServiceClient(appContext);
      }
      return client;
    }
  }
}
