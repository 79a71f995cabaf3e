// Stand-in for androidx FragmentActivity (b_2).
package androidx.fragment.app;

/** A fragment host. */
public class b_2 {
}
