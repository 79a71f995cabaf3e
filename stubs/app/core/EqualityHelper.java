// Stand-in for Play services' common.internal.Objects.equal.
package app.core;

import java.util.Objects;

/** Null-safe equality. */
public final class EqualityHelper {
	public static boolean isEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
