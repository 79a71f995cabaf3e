// Stand-in for Play services' ISignInCallbacks (d1.f_2).
package d1;

/** Sign-in callbacks. */
public interface f_2 {
}
