// Stand-in for a Play services sign-in response waiting for delivery.
package requests;

/** A request waiting for delivery. */
public class PendingRequest {
}
