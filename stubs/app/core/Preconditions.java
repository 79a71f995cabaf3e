// Stand-in for Play services' common.internal.Preconditions.
package app.core;

/** Argument checks. */
public final class Preconditions {
	public static <T> T checkNotNull(T reference, Object message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
		return reference;
	}
}
