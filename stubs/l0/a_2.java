// Stand-in for a Play services Clock (l0.a_2).
package l0;

/** A time source. */
public interface a_2 {
}
