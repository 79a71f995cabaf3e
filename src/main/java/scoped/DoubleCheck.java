package scoped;

import inject.Provider;

/**
 * java provider that uses double-check pattern to memoize the instance it gets
 * from another java provider.
 */
public final class DoubleCheck implements Provider {

    /**
     * Private sentinel that no provider can return, so even a null result is cached.
     */
    private static final Object UNINITIALIZED = new Object();

    // provider is volatile because we null it out after we initialize the
    // instance
    private volatile Provider provider;

    // the instance is volatile to ensure proper publication if we race
    // to initialize it
    private volatile Object value = UNINITIALIZED;

    private DoubleCheck(Provider provider) {
        this.provider = provider;
    }

    /** Ensures that the given java provider is only executed once. */
    public static Provider of(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        // Already memoized, so wrapping again would only add another lock.
        if (delegate instanceof DoubleCheck) {
            return delegate;
        }
        return new DoubleCheck(delegate);
    }

    /** Check that recursive calls of {@code get} don't return different instances. */
    public static Object checkNotRecursive(Object current, Object newValue) {
        // provider.get() may call get() recursively and store a value first. That is accepted only
        // when both calls return the same instance.
        if (current != UNINITIALIZED && current != newValue) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning "
                    + "different results: " + current + " & " + newValue + ". This is likely due "
                    + "to a circular dependency.");
        }
        return newValue;
    }

    @Override
    public Object get() {
        // A local copy gives a single volatile read on the fast path once initialized.
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized(this) {
                result = value;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    // Passes the current field, which a recursive call may already have set,
                    // rather than the sentinel.
                    value = checkNotRecursive(value, result);
                    /* Null out the reference to the provider. We are never going to need it again, so we
                     * can make it eligible for GC. */
                    provider = null;
                }
            }
        }
        return result;
    }
}
