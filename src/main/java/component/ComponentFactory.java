package component;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Factories for entries contributed into the LibraryVersion set that VersionComponent joins.
 */
public abstract class ComponentFactory {

    /**
     * Return a {@link Component} that builds a {@link LibraryVersion}.
     */
    public static Component versionComponent(String name, String version) {
        // The version is fixed when this is called; no dependencies are declared.
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    /**
     * Return a {@link Component} that builds a {@link LibraryVersion} based on the {@link Context}.
     */
    public static Component contextComponent(String name, ContextResolver contextResolver) {
        // Context is declared required, so the container supplies it before the factory runs the
        // resolver.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(container -> resolveVersion(name, contextResolver, container))
                .build();
    }

    private static LibraryVersion resolveVersion(String name, ContextResolver contextResolver, ComponentContainer container) {
        return LibraryVersion.create(name, contextResolver.resolve(container.get(Context.class)));
    }

    /**
     * Contract for resolving a version from a {@code Context} object.
     */
    public interface ContextResolver {
        /**
         * Resolve the given {@code Context} to a human readable version.
         */
        String resolve(Object context);
    }

}
