package host;

/**
 * The hosting application that di.Listener is built around.
 */
public interface Host {
}
