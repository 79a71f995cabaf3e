/*
 * Client for Google Play services client telemetry. It registers an API named
 * "ClientTelemetry.API" with its builder and key, and each call to a(request) wraps the request in
 * a TelemetryCallback inside a TaskApiCall and submits it through c.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import app.core.q_2;
import app.core.s_2;
import app.core.t_2;

public final class TelemetryClient extends q0.e_2 implements s_2 {

  private static final q0.a_2.g_2 CLIENT_KEY = new q0.a_2.g_2();
  private static final q0.a_2.a_3 CALLBACKS =
      new TelemetryClientBuilder();
  private static final q0.a_2 API =
      new q0.a_2("ClientTelemetry.API", CALLBACKS, CLIENT_KEY);

  public TelemetryClient(final Context context, final t_2 settings) {
    super(context, API, settings, q0.e_2.a_2.c);
  }

  @Override
  public final e1.d_2 a(final q_2 request) {
    final TaskApiCall.Builder builder = TaskApiCall.builder();
    builder.setFeatures(z0.d_2.a);
    // Missing Play services features are not resolved automatically for this call.
    builder.setAutoResolveMissingFeatures(false);
    builder.run(new TelemetryCallback(request));
    return c(builder.build());
  }

  public static final int DEFAULT_FLAGS = 0;
}
