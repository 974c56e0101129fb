/*
 * Holds the five dependencies of the settings component unchanged.
 */
package di;

import dagger.Lazy;
import kotlin.coroutines.CoroutineContext;
import registry.Registry;
import scheduling.Scheduler;

/**
 * The settings component that ComponentFactory builds from its five providers.
 */
public class Component {
    public final CoroutineContext context;
    public final Scheduler scheduler;
    public final Registry registry;
    public final Invoker invoker;
    /**
     * A Dagger Lazy, so the logger is created only when get is first called. The type is raw here.
     */
    public final Lazy logger;

    public Component(CoroutineContext context, Scheduler scheduler, Registry registry, Invoker invoker, Lazy logger) {
        this.context = context;
        this.scheduler = scheduler;
        this.registry = registry;
        this.invoker = invoker;
        this.logger = logger;
    }
}
