package registry;

/**
 * The application's description that di.Component and di.Resolver are handed.
 */
public interface Registry {
}
