// Stand-in for a Play services sign-in response (zak).
package requests;

/** A request waiting for delivery. */
public class PendingRequest {
}
