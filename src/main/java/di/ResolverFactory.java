package di;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

import registry.Registry;

/**
 * The first provider must yield a Registry and the second a CoroutineContext. Swapped providers
 * fail at the cast in get(). Each get() builds a new Resolver.
 */
public final class ResolverFactory implements Factory {
    private final Provider firstProvider;
    private final Provider secondProvider;

    public ResolverFactory(Provider first, Provider second) {
        this.firstProvider = first;
        this.secondProvider = second;
    }

    public static ResolverFactory create(Provider first, Provider second) {
        return new ResolverFactory(first, second);
    }

    public static Resolver provide(Registry registry, CoroutineContext contextHolder) {
        return new Resolver(registry, contextHolder);
    }

    @Override
    public final Resolver get() {
        return provide((Registry)this.firstProvider.get(), (CoroutineContext)this.secondProvider.get());
    }
}
