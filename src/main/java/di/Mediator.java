package di;

/**
 * Joins the two settings sources that MediatorFactory is handed, the first before the second.
 */
public class Mediator {
    public final Options onSubscribe;
    public final Options progress;

    public Mediator(Options onSubscribe, Options progress) {
        this.onSubscribe = onSubscribe;
        this.progress = progress;
    }
}
