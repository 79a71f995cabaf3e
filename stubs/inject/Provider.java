// Stand-in for javax.inject.Provider as shaded under the package inject.
package inject;

/** Supplies an instance. */
public interface Provider {
	Object get();
}
