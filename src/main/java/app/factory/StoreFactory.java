/*
 * Builds a Store on demand from a context provider and a cache provider stored at construction.
 * a() reads both providers and passes them to newStore. newStore can also be called directly.
 */
package app.factory;

import android.content.Context;

/**
 * Factory for creating instances of {@link Store}.
 */
public final class StoreFactory implements d0.b_2 {

    // fields -------------------------------------------------------------------------------------

    private final j1.a_2 contextProvider;
    private final j1.a_2 cacheProvider;

    // construction -------------------------------------------------------------------------------

    public StoreFactory(j1.a_2 contextProvider, j1.a_2 cacheProvider) {
        this.contextProvider = contextProvider;
        this.cacheProvider = cacheProvider;
    }

    public static StoreFactory create(j1.a_2 contextProvider,
            j1.a_2 cacheProvider) {
        return new StoreFactory(contextProvider, cacheProvider);
    }

    // factory ------------------------------------------------------------------------------------

    public static Store newStore(Context context, Object cache) {
        // The cache arrives as Object and is cast to ContextCache here, so a provider of any other
        // type fails with ClassCastException at build time.
        return new Store(context, (ContextCache) cache);
    }

    @Override
    public Store a() {
        return newStore((Context) contextProvider.a(), cacheProvider.a());
    }
}
