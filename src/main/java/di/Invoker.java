/*
 * Declares one continuation-passing call that takes a parameter map and two two-argument
 * functions.
 */
package di;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface Invoker {
    Object invoke(Map params,
                  Function2 onInvoke,
                  Function2 onThrow,
                  Continuation context);
}
