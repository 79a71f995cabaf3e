// Stand-in for a Play services sign-in account value (passed to SignInOptions).
package app.signin;

/** An account passed to the sign-in options. */
public class AccountEntry {
}
