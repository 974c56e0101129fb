/*
 * Dagger factory that builds a Component from five dependencies. get() pulls the context,
 * scheduler, registry and invoker from their providers and wraps the logger provider in a Lazy. It
 * then hands all five to the static provide, which can also be called directly with ready values.
 */
package di;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

import registry.Registry;

import scheduling.Scheduler;

/**
 * Provider order matches provide(): CoroutineContext, Scheduler, Registry, Invoker, then the
 * logger source.
 */
public final class ComponentFactory implements Factory<Component> {
    private final Provider<CoroutineContext> contextProvider;
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<Registry> registryProvider;
    private final Provider<Invoker> invokerProvider;
    /**
     * Typed as Object, so the Lazy built from it yields an untyped logger.
     */
    private final Provider<Object> loggerProvider;

    public ComponentFactory(Provider<CoroutineContext> contextProvider, Provider<Scheduler> schedulerProvider, Provider<Registry> registryProvider, Provider<Invoker> invokerProvider, Provider<Object> loggerProvider) {
        this.contextProvider = contextProvider;
        this.schedulerProvider = schedulerProvider;
        this.registryProvider = registryProvider;
        this.invokerProvider = invokerProvider;
        this.loggerProvider = loggerProvider;
    }

    /**
     * Static twin of the constructor, taking the providers in the same order.
     */
    public static ComponentFactory create(Provider<CoroutineContext> contextProvider, Provider<Scheduler> schedulerProvider, Provider<Registry> registryProvider, Provider<Invoker> invokerProvider, Provider<Object> loggerProvider) {
        return new ComponentFactory(contextProvider, schedulerProvider, registryProvider, invokerProvider, loggerProvider);
    }

    /**
     * Builds a Component from exactly the values given; no provider is touched here.
     */
    public static Component provide(CoroutineContext context,
                                    Scheduler scheduler,
                                    Registry registry,
                                    Invoker invoker,
                                    Lazy logger) {
        return new Component(context, scheduler, registry, invoker, logger);
    }

    @Override
    public final Component get() {
        // Each get() asks every provider again, so whether instances are shared depends on each
        // provider's own scoping.
        CoroutineContext context = this.contextProvider.get();
        Scheduler scheduler = this.schedulerProvider.get();
        Registry registry = this.registryProvider.get();
        Invoker invoker = this.invokerProvider.get();
        // DoubleCheck.lazy defers the logger provider until the Lazy is first read, then returns
        // that same instance on later reads.
        Lazy logger = DoubleCheck.lazy(this.loggerProvider);
        // A fresh Lazy is made on each call, so the logger is cached per Component, not across
        // Components.
        return provide(context, scheduler, registry, invoker, logger);
    }
}
