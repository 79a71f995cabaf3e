// Stand-in for Play services' common.internal.Objects (m_2: equal, hashCode).
package app.core;

import java.util.Arrays;
import java.util.Objects;

/** Null-safe equality and hashing. */
public final class m_2 {
	public static boolean a(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static int b(Object... values) {
		return Arrays.hashCode(values);
	}
}
