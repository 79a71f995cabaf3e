// Stand-in for javax.inject.Provider as shaded into Play services (j1.a_2).
package j1;

/** Supplies an instance. */
public interface a_2 {
	Object a();
}
