/*
 * Interface exposing an enabled flag, a Duration, a timeout and a resolve step;
 * Defaults.resolveDefault ignores its arguments and returns Unit.
 */
package di;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

public interface Options {
    Boolean isEnabled();
    Duration getHolder();
    Object resolve(Continuation context);
    Double getTimeout();

    public abstract static class Defaults {
        public static Object resolveDefault(final Options this_, Continuation context) {
            return Unit.INSTANCE;
        }
    }
}
