/*
 * Builds a version string from every LibraryVersion contributed to a Firebase component set, as
 * name/version pairs joined by spaces. The part from the set is computed once, at construction.
 * getVersion appends the registry's entries on each call, so entries added to the registry later
 * still appear.
 */
package component;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Implementation of the {@link VersionProvider} interface.
 */
public class VersionComponent implements VersionProvider {

    private final String dependencyList;
    private final VersionRegistry registry;

    VersionComponent(Set<LibraryVersion> versions, VersionRegistry registry) {
        this.dependencyList = joinDependencies(versions);
        this.registry = registry;
    }

    /**
     * Returns a {@link Component} that builds a {@link VersionProvider}.
     */
    public static Component component() {
        // Depends on the whole LibraryVersion set, so the container gathers every contributed
        // entry before create runs.
        return Component.builder(VersionProvider.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(container -> create(container))
                .build();
    }

    private static VersionProvider create(ComponentContainer container) {
        return new VersionComponent(container.setOf(LibraryVersion.class), VersionRegistry.getInstance());
    }

    /**
     * Entries (a, 1) and (b, 2) give "a/1 b/2", and an empty set gives an empty string; order
     * follows the set's iterator.
     */
    private static String joinDependencies(Set<LibraryVersion> versions) {
        StringBuilder b = new StringBuilder();
        for (Iterator<LibraryVersion> it = versions.iterator(); it.hasNext(); ) {
            LibraryVersion library = it.next();
            b.append(library.getName());
            b.append('/');
            b.append(library.getVersion());

            if (it.hasNext()) {
                b.append(' ');
            }
        }

        return b.toString();
    }

    @Override
    public String getVersion() {
        if (registry.getVersions().isEmpty()) {
            return dependencyList;
        }

        return dependencyList + " " + joinDependencies(registry.getVersions());
    }
}
