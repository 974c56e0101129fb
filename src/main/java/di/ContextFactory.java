/*
 * Dagger factory that wraps the Context from its provider in a new ContextHolder on each get().
 */
package di;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextFactory implements Factory<ContextHolder> {
    private final Provider<Context> contextProvider;

    public ContextFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextFactory create(Provider<Context> contextProvider) {
        return new ContextFactory(contextProvider);
    }

    /**
     * Usable without the factory when a Context is already at hand.
     */
    public static ContextHolder provide(Context context) {
        return new ContextHolder(context);
    }

    @Override
    public final ContextHolder get() {
        return provide(this.contextProvider.get());
    }
}
