package di;

import host.Host;

/**
 * The listener that ListenerFactory builds around its Host.
 */
public class Listener {
    public final Host host;

    public Listener(Host host) {
        this.host = host;
    }
}
