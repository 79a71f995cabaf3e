/*
 * Binder-backed connection to the Play services client telemetry service. Its overrides supply the
 * interface descriptor, the start action and the conversion from an IBinder to a
 * TelemetryServiceInterface proxy.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.lifecycle.h_2;

import app.core.g_2;
import app.core.t_2;

public final class TelemetryService extends g_2 {

  /**
   * Kept apart from the settings object passed to super; only z reads it.
   */
  private final t_2 clientSettings;

  public TelemetryService(
                          final Context context,
                          final Looper looper,
                          final s0.d_2 arg_clientSettings,
                          final t_2 clientSettings,
                          final r0.c_2 callbacks,
                          final h_2 onFailedListener) {
    super(context, looper, 270, arg_clientSettings, callbacks, onFailedListener);
    this.clientSettings = clientSettings;
  }

  @Override
  protected final String D() {
    // This must match the descriptor that r passes to queryLocalInterface, or a binder in the same
    // process would not be recognized.
    return "com.google.android.gms.common.internal.service.IClientTelemetryService";
  }

  @Override
  protected final String E() {
    return "com.google.android.gms.common.telemetry.service.START";
  }

  @Override
  protected final boolean H() {
    return true;
  }

  @Override
  public final int n() {
    return 203400000;
  }

  @Override
  protected final IInterface r(final IBinder iBinder) {
    TelemetryServiceInterface result;
    // A null binder gives a null interface rather than a proxy.
    if (iBinder == null) {
      result = null;
    } else {
      // queryLocalInterface returns the local object only when the binder lives in this process,
      // so that object is reused directly.
      final IInterface queryLocalInterface =
        iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
      if (queryLocalInterface instanceof TelemetryServiceInterface) {
        result = (TelemetryServiceInterface) queryLocalInterface;
      } else {
        // Binders from another process are wrapped in a new TelemetryServiceInterface proxy.
        result = new TelemetryServiceInterface(iBinder);
      }
    }
    return result;
  }

  @Override
  public final p0.c_2[] u() {
    return z0.d_2.b;
  }

  @Override
  protected final Bundle z() {
    return clientSettings.b();
  }
}
