package di;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new ContextHolder from the provided Context on every get(), with no caching here.
 */
public final class ContextFactory implements Factory {
    private final Provider contextProvider;

    public ContextFactory(Provider provider) {
        this.contextProvider = provider;
    }

    public static ContextFactory create(Provider provider) {
        return new ContextFactory(provider);
    }

    public static ContextHolder provide(Context context) {
        return new ContextHolder(context);
    }

    @Override
    public final ContextHolder get() {
        return provide((Context)this.contextProvider.get());
    }
}
