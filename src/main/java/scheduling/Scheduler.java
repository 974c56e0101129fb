package scheduling;

/**
 * The installation service that di.Component is handed.
 */
public interface Scheduler {
}
