/*
 * Checks that each factory passes what its providers yield straight into the object it builds. It
 * also checks that the component's logger is obtained lazily and only once.
 */
package di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import registry.Registry;
import scheduling.Scheduler;

@RunWith(RobolectricTestRunner.class)
public class FactoriesTest {

    @Test
    public void eachFactoryBuildsItsObjectFromItsProviders() {
        Scheduler scheduler = new Scheduler() { };
        Registry registry = new Registry() { };
        // The invoker ignores its arguments and returns null; only its identity is checked.
        Invoker invoker = (params, onInvoke, onThrow, continuation) -> null;
        AtomicInteger loggerCalls = new AtomicInteger();
        Object logger = new Object();

        Component component = ComponentFactory.create(() -> EmptyCoroutineContext.INSTANCE, () -> scheduler,
                () -> registry, () -> invoker, () -> { loggerCalls.incrementAndGet(); return logger; }).get();
        assertSame(EmptyCoroutineContext.INSTANCE, component.context);
        assertSame(scheduler, component.scheduler);
        assertSame(registry, component.registry);
        assertSame(invoker, component.invoker);
        // Building the component calls no logger provider. The first logger get() calls it and the
        // second returns the cached object, leaving the count at 1.
        assertEquals(0, loggerCalls.get());
        assertSame(logger, component.logger.get());
        assertSame(logger, component.logger.get());
        assertEquals(1, loggerCalls.get());

        Resolver resolver = ResolverFactory.create(() -> registry, () -> EmptyCoroutineContext.INSTANCE).get();
        assertSame(registry, resolver.registry);
        assertSame(EmptyCoroutineContext.INSTANCE, resolver.context);

        Options first = new TestOptions(), second = new TestOptions();
        // The first provider fills onSubscribe and the second fills progress, so swapping the
        // arguments would fail both checks.
        Mediator mediator = MediatorFactory.create(() -> first, () -> second).get();
        assertSame(first, mediator.onSubscribe);
        assertSame(second, mediator.progress);

        Context context = RuntimeEnvironment.getApplication();
        assertSame(context, ContextFactory.create(() -> context).get().context);

        Host host = new Host() { };
        assertSame(host, ListenerFactory.create(() -> host).get().host);
        // resolveDefault gives Unit even with a null continuation.
        assertSame(kotlin.Unit.INSTANCE, Options.Defaults.resolveDefault(first, null));
    }

    /**
     * Minimal Options whose getters return null and whose resolve delegates to the interface's
     * default helper.
     */
    private static class TestOptions implements Options {
        public Boolean isEnabled() { return null; }
        public kotlin.time.Duration getHolder() { return null; }
        public Object resolve(kotlin.coroutines.Continuation context) { return Defaults.resolveDefault(this, context); }
        public Double getTimeout() { return null; }
    }
}
