// Stand-in for Play services' telemetry feature constants (z0.d_2).
package z0;

/** The telemetry features. */
public final class d_2 {
	public static final p0.c_2 a = new p0.c_2();
	public static final p0.c_2[] b = {a};
}
