package di;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Both providers yield Options, so swapping them still compiles. The first becomes onSubscribe and
 * the second progress.
 */
public final class MediatorFactory implements Factory {
    private final Provider firstProvider;
    private final Provider secondProvider;

    public MediatorFactory(Provider first, Provider second) {
        this.firstProvider = first;
        this.secondProvider = second;
    }

    public static MediatorFactory create(Provider first, Provider second) {
        return new MediatorFactory(first, second);
    }

    public static Mediator provide(Options onSubscribe, Options progress) {
        return new Mediator(onSubscribe, progress);
    }

    @Override
    public final Mediator get() {
        return provide((Options)this.firstProvider.get(), (Options) this.secondProvider.get());
    }
}
