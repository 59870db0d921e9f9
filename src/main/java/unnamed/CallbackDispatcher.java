package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Pairs dispatch against a Function2 with the ValueFlow from getDispatcher.
 */
public interface CallbackDispatcher {
    Object dispatch(Function2 apiClient, Continuation executionContext);

    ValueFlow getDispatcher();
}
