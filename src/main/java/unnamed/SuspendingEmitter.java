/*
 * Collector whose emit sends each item through a ProducerHandle. It returns the suspension marker
 * when the send suspends, and Unit otherwise.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

// forwards each collected value to a channel
public final class SuspendingEmitter implements ValueCollector {
    public final ProducerHandle channel;

    public SuspendingEmitter(ProducerHandle channel) {
        this.channel = channel;
    }

    @Override
    public final Object emit(Object item, Continuation cont) {
        // send takes the continuation first and the item second.
        Object sent = channel.send(cont, item);
        if (sent == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return sent;
        }
        return Unit.INSTANCE;
    }
}
