/*
 * Builds a ContextCache on demand from three providers stored at construction. Each call to a()
 * reads every provider once, casts the results to Context and l0.a_2, and passes them to newCache.
 * newCache can also be called directly when the three values are already at hand. A provider that
 * yields another type makes the cast fail with ClassCastException.
 */
package app.factory;

import android.content.Context;

/**
 * Factory for creating instances of {@link ContextCache}.
 */
public final class CacheFactory implements d0.b_2 {

    // fields -------------------------------------------------------------------------------------

    private final j1.a_2 contextProvider;
    private final j1.a_2 settingsProvider;
    private final j1.a_2 storeProvider;

    // construction -------------------------------------------------------------------------------

    public CacheFactory(j1.a_2 contextProvider, j1.a_2 settingsProvider, j1.a_2 storeProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.storeProvider = storeProvider;
    }

    public static CacheFactory create(j1.a_2 contextProvider,
            j1.a_2 settingsProvider, j1.a_2 storeProvider) {
        return new CacheFactory(contextProvider, settingsProvider, storeProvider);
    }

    // factory ------------------------------------------------------------------------------------

    public static ContextCache newCache(Context context,
            l0.a_2 settings, l0.a_2 store) {
        return new ContextCache(context, settings, store);
    }

    @Override
    public ContextCache a() {
        // The provider order must match the ContextCache constructor: context, then settings, then
        // store. Each call creates a new ContextCache; this factory keeps no built instance.
        return newCache((Context) contextProvider.a(),
                (l0.a_2) settingsProvider.a(), (l0.a_2) storeProvider.a());
    }
}
