/*
 * Runs one telemetry request: it casts the bound client to TelemetryService, passes the stored
 * request to its service interface's invoke, then calls b(null) on the result.
 */
package app.telemetry;

import app.lifecycle.i_2;

import app.core.q_2;

public final class TelemetryCallback implements i_2 {

  public final q_2 request;

  public TelemetryCallback(q_2 request) {
    this.request = request;
  }

  @Override
  public final void a(Object client, Object result) {
    s0.c_2 client2 = (TelemetryService) client;
    e1.e_2 result2 = (e1.e_2) result;

    int flags = TelemetryClient.DEFAULT_FLAGS;
    ((TelemetryServiceInterface) client2.C()).invoke(request);
    result2.b(null);
  }
}
