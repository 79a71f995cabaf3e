/*
 * Client builder whose a method passes the options to a helper call and then executes throw null.
 * The language turns that into a NullPointerException, so every call to a ends with that
 * exception.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

/**
 * Client builder for {@link SignInConstants#INTERNAL_API}; it never returns a client.
 */
final class FallbackClientFactory extends q0.a_2.a_3 {

    // factory ------------------------------------------------------------------------------------

    @Override
    public final q0.a_2.f_2 a(Context context,
            Looper looper, s0.d_2 clientSettings, Object options,
            q0.f_2.a_2 connectionCallbacks, q0.f_2.b_2 connectionFailedListener) {
        android.support.v4.media.session.b_2.a(options);
        int clientConstant = d1.a_2.M;
        throw null;
    }
}
