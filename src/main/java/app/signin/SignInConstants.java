package app.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Static definitions of the sign-in APIs.
 */
public abstract class SignInConstants {

    /**
     * Client key.
     */
    public static final q0.a_2.g_2 CLIENT_KEY = new q0.a_2.g_2();

    /**
     * Internal client key.
     */
    public static final q0.a_2.g_2 INTERNAL_CLIENT_KEY = new q0.a_2.g_2();


    /**
     * Client builder for {@link #API}.
     */
    public static final q0.a_2.a_3 CLIENT_BUILDER = new SignInClientFactory();

    /**
     * Internal client builder.
     */
    static final q0.a_2.a_3 INTERNAL_CLIENT_BUILDER = new FallbackClientFactory();


    /**
     * Scope for basic profile information.
     */
    public static final Scope PROFILE_SCOPE = new Scope("profile");

    /**
     * Scope for email.
     */
    public static final Scope EMAIL_SCOPE = new Scope("email");


    /**
     * Sign-in API.
     */
    public static final q0.a_2 API =
            new q0.a_2(
                    "SignIn.API", CLIENT_BUILDER, CLIENT_KEY);

    /**
     * Internal sign-in API.
     */
    public static final q0.a_2 INTERNAL_API =
            new q0.a_2(
                    "SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
}
