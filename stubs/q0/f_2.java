// Stand-in for Play services' GoogleApiClient (f_2) and its ConnectionCallbacks and OnConnectionFailedListener.
package q0;

/** Holds the client connection listener interfaces. */
public interface f_2 {
	/** Connection callbacks. */
	interface a_2 {
	}

	/** Connection failure listener. */
	interface b_2 {
	}
}
