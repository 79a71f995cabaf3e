// Stand-in for Play services' Feature (p0.c_2).
package p0;

/** A named service feature. */
public class c_2 {
}
