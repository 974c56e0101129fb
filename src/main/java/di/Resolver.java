/*
 * Holds the registry and coroutine context the settings fetcher works with.
 */
package di;

import kotlin.coroutines.CoroutineContext;
import registry.Registry;

/**
 * The settings fetcher that ResolverFactory builds.
 */
public class Resolver {
    public final Registry registry;
    public final CoroutineContext context;

    public Resolver(Registry registry, CoroutineContext context) {
        this.registry = registry;
        this.context = context;
    }
}
