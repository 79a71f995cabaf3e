// Stand-in for Play services' ClientSettings (s0.d_2).
package s0;

/** Settings of a client. */
public class d_2 {
}
