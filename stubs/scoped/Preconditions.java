// Stand-in for Dagger's dagger.internal.Preconditions (shaded copy).
package scoped;

/** Argument checks. */
public final class Preconditions {
	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}
}
