package component;

/**
 * Utilities for querying the runtime version.
 */
public abstract class VersionLookup {
    /** Returns the runtime's version, or null when its classes are not available. */
    public static String lookupVersion() {
        // Catching NoClassDefFoundError lets callers run without the runtime classes; they get
        // null.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
