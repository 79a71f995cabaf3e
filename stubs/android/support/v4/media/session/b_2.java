// Stand-in for a shaded helper (b_2) whose a(Object) the code calls on a value.
package android.support.v4.media.session;

/** Helper called on a value. */
public final class b_2 {
	public static void a(Object value) {
	}
}
