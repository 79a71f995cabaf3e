// Stand-in for Dagger's internal Factory as shaded into Play services (d0.b_2).
package d0;

/** Provider made by a Dagger factory. */
public interface b_2 extends j1.a_2 {
}
