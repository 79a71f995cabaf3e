package app.instantapp;

import android.content.Context;

import app.platform.PlatformCheck;

/** Caches the result of {@link InstantAppCheck#isInstantApp(android.content.pm.PackageManager)}. */
public abstract class InstantAppCache {

  private static Context cachedContext;
  private static Boolean cachedResult;

  /**
   * Returns whether the app is currently running as an Instant App.
   *
   * <p>The result is cached per application context.
   */
  public static boolean isInstantApp(Context context) {
    synchronized (InstantAppCache.class) {
      Context applicationContext = context.getApplicationContext();
      // Recompute when nothing is cached or the application context differs, by identity, from the
      // cached one.
      if (cachedContext == null || cachedResult == null || cachedContext != applicationContext) {
        // Cleared first so that if the lookup throws, no stale result remains and the next call
        // retries.
        cachedResult = null;
        if (PlatformCheck.isSupported()) {
          cachedResult = InstantAppCheck.isInstantApp(applicationContext.getPackageManager());
        } else {
          // Without the platform call, finding the instant apps runtime class counts as running as
          // an instant app.
          try {
            context
                .getClassLoader()
                .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
            cachedResult = true;
          } catch (ClassNotFoundException e) {
            cachedResult = false;
          }
        }
        cachedContext = applicationContext;
      }
      return cachedResult;
    }
  }
}
