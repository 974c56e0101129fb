/*
 * Dagger factory that builds a new Listener around the Host its provider supplies, once per get()
 * call.
 */
package di;

import dagger.internal.Factory;

import host.Host;

import javax.inject.Provider;

public final class ListenerFactory implements Factory<Listener> {
    private final Provider<Host> hostProvider;

    public ListenerFactory(Provider<Host> hostProvider) {
        this.hostProvider = hostProvider;
    }

    public static ListenerFactory create(Provider<Host> hostProvider) {
        return new ListenerFactory(hostProvider);
    }

    /**
     * Static entry for callers that already hold a Host.
     */
    public static Listener provide(Host host) {
        return new Listener(host);
    }

    @Override
    public final Listener get() {
        return provide(this.hostProvider.get());
    }
}
