// Stand-in for Play services' TaskCompletionSource (e1.e_2).
package e1;

/** Completes a task. */
public class e_2 {
	public void b(Object result) {
	}
}
