/*
 * Dagger factory that pairs a Registry with a CoroutineContext to build a Resolver.
 */
package di;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

import registry.Registry;

/**
 * Each get() builds a new Resolver.
 */
public final class ResolverFactory implements Factory<Resolver> {
    private final Provider<Registry> registryProvider;
    private final Provider<CoroutineContext> contextProvider;

    public ResolverFactory(Provider<Registry> registryProvider, Provider<CoroutineContext> contextProvider) {
        this.registryProvider = registryProvider;
        this.contextProvider = contextProvider;
    }

    public static ResolverFactory create(Provider<Registry> registryProvider, Provider<CoroutineContext> contextProvider) {
        return new ResolverFactory(registryProvider, contextProvider);
    }

    /**
     * Static path for callers that already have both values; the argument order is registry, then
     * context.
     */
    public static Resolver provide(Registry registry, CoroutineContext context) {
        return new Resolver(registry, context);
    }

    @Override
    public final Resolver get() {
        // Registry is pulled before context; if either provider throws, no Resolver is built.
        return provide(this.registryProvider.get(), this.contextProvider.get());
    }
}
