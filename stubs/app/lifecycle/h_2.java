// Stand-in for Play services' OnConnectionFailedListener (h_2).
package app.lifecycle;

/** Connection failure listener. */
public interface h_2 {
}
