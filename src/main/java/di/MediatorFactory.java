/*
 * Dagger factory that builds a new Mediator from two Options values on each get().
 */
package di;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Both providers yield Options, so swapping them still compiles.
 */
public final class MediatorFactory implements Factory<Mediator> {
    /**
     * Supplies the first Mediator argument; position alone links each provider to its parameter.
     */
    private final Provider<Options> onSubscribeProvider;
    private final Provider<Options> progressProvider;

    public MediatorFactory(Provider<Options> onSubscribeProvider, Provider<Options> progressProvider) {
        this.onSubscribeProvider = onSubscribeProvider;
        this.progressProvider = progressProvider;
    }

    public static MediatorFactory create(Provider<Options> onSubscribeProvider, Provider<Options> progressProvider) {
        return new MediatorFactory(onSubscribeProvider, progressProvider);
    }

    public static Mediator provide(Options onSubscribe, Options progress) {
        return new Mediator(onSubscribe, progress);
    }

    @Override
    public final Mediator get() {
        // The argument order here fixes which Options becomes onSubscribe and which becomes
        // progress.
        return provide(this.onSubscribeProvider.get(), this.progressProvider.get());
    }
}
