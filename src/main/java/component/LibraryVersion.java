/*
 * Immutable pair of a library's name and version, built only through create.
 */
package component;

/**
 * One library's name and version, as published by {@link VersionComponent}.
 */
public final class LibraryVersion {
    private final String name;
    private final String version;

    private LibraryVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static LibraryVersion create(String name, String version) {
        return new LibraryVersion(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
