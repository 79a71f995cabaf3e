// Stand-in for androidx Fragment (a_2).
package androidx.fragment.app;

/** A fragment. */
public class a_2 {
}
