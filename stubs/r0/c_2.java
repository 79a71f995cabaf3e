// Stand-in for Play services' ConnectionCallbacks (r0.c_2).
package r0;

/** Connection callbacks. */
public interface c_2 {
}
