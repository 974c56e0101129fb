package di;

import dagger.internal.Factory;

import host.Host;

import javax.inject.Provider;

/**
 * Each get() builds a new Listener around the provided Host.
 */
public final class ListenerFactory implements Factory {
    private final Provider hostProvider;

    public ListenerFactory(Provider host) {
        this.hostProvider = host;
    }

    public static ListenerFactory create(Provider host) {
        return new ListenerFactory(host);
    }

    public static Listener provide(Host host) {
        return new Listener(host);
    }

    @Override
    public final Listener get() {
        return provide((Host)this.hostProvider.get());
    }
}
