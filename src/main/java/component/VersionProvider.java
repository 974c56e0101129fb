package component;

/**
 * Publishes the versions of the libraries in use as one string.
 */
public interface VersionProvider {
    String getVersion();
}
