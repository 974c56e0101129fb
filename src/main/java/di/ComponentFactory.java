package di;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

import registry.Registry;

import scheduling.Scheduler;

/**
 * Provider order must match provide(): CoroutineContext, Scheduler, Registry, Invoker, then the
 * logger source. The casts in get() fail on any mismatch.
 */
public final class ComponentFactory implements Factory {
    private final Provider firstProvider;
    private final Provider secondProvider;
    private final Provider thirdProvider;
    private final Provider fourthProvider;
    private final Provider fifthProvider;

    public ComponentFactory(Provider first, Provider second, Provider third, Provider fourth, Provider fifth) {
        this.firstProvider = first;
        this.secondProvider = second;
        this.thirdProvider = third;
        this.fourthProvider = fourth;
        this.fifthProvider = fifth;
    }

    public static ComponentFactory create(Provider first, Provider second, Provider third, Provider fourth, Provider fifth) {
        return new ComponentFactory(first, second, third, fourth, fifth);
    }

    public static Component provide(CoroutineContext contextHolder,
                                    Scheduler scheduler,
                                    Registry registry,
                                    Invoker invoker,
                                    Lazy logger) {
        return new Component(contextHolder, scheduler, registry, invoker, logger);
    }

    @Override
    public final Component get() {
        // The first four dependencies are fetched eagerly on every get().
        CoroutineContext contextHolder = (CoroutineContext)this.firstProvider.get();
        Scheduler scheduler = (Scheduler)this.secondProvider.get();
        Registry registry = (Registry)this.thirdProvider.get();
        Invoker invoker = (Invoker)this.fourthProvider.get();
        // DoubleCheck.lazy defers the fifth provider until the Lazy is first read, then returns
        // that same instance on later reads.
        Lazy logger = DoubleCheck.lazy(this.fifthProvider);
        return provide(contextHolder, scheduler, registry, invoker, logger);
    }
}
