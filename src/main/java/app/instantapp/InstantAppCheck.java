package app.instantapp;

import android.content.pm.PackageManager;

/** Check whether the app is running as an instant app (only available on API 26+). */
public abstract class InstantAppCheck {

  /**
   * PackageManager.isInstantApp exists only from API 26, so callers must check the level first.
   */
  public static boolean isInstantApp(PackageManager packageManager) {
    return packageManager.isInstantApp();
  }
}
