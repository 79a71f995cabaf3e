/*
 * Builds the client for the main sign-in API. a casts the options to SignInOptions, so options of
 * any other type fail with ClassCastException, while null passes the cast. It then constructs a
 * d1.a_2 from the context, looper, settings and both callbacks, passing true and the result of
 * d1.a_2.j0 on the settings.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

/**
 * Client builder for {@link SignInConstants#API}.
 */
final class SignInClientFactory extends q0.a_2.a_3 {

    // factory ------------------------------------------------------------------------------------

    @Override
    public final q0.a_2.f_2 a(Context context,
            Looper looper, s0.d_2 clientSettings, Object options,
            q0.f_2.a_2 connectionCallbacks, q0.f_2.b_2 connectionFailedListener) {
        SignInOptions signInOptions = (SignInOptions) options;
        int mask = 6 & 1;

        return new d1.a_2(
                context, looper, true, clientSettings,
                d1.a_2.j0(clientSettings), connectionCallbacks, connectionFailedListener);
    }
}
