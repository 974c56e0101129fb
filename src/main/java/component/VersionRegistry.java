package component;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The process-wide set of library versions that {@link VersionComponent} appends to its own.
 */
public class VersionRegistry {
    private static VersionRegistry instance;
    private final Set<LibraryVersion> versions = new LinkedHashSet<>();

    public static synchronized VersionRegistry getInstance() {
        if (instance == null) {
            instance = new VersionRegistry();
        }
        return instance;
    }

    public synchronized Set<LibraryVersion> getVersions() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
}
