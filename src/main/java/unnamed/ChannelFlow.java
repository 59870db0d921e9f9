/*
 * Runs a value source through a producer. collect wraps the collector and this flow in a
 * CollectBlock and starts it with CoroutineHelpers.startUndispatched, inside a ScopeTask built on
 * the caller's context. Subclasses supply produce. The context, capacity and overflow policy are
 * fixed at construction, and toString reads them.
 */
package unnamed;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class ChannelFlow implements ValueFlow {
    public final CoroutineContext context;
    public final int capacity;
    public final OverflowPolicy overflow;

    public ChannelFlow(CoroutineContext context, int capacity, OverflowPolicy overflow) {
        this.context = context;
        this.capacity = capacity;
        this.overflow = overflow;
    }

    /**
     * Subclasses implement this. It takes a producer handle and a continuation, so it is a
     * suspending call in the coroutine calling convention.
     */
    public abstract Object produce(ProducerHandle scope, Continuation cont);

    @Override
    public Object collect(ValueCollector collector, Continuation cont) {
        CollectBlock block = new CollectBlock(collector, this, null, 0);
        ScopeTask scope = new ScopeTask(cont.getContext(), cont);
        Object result = CoroutineHelpers.startUndispatched(scope, scope, block);
        // The suspension marker is passed up so the caller suspends. Any other outcome is reported
        // as Unit, because collect completes with no value.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public String toString() {
        ArrayList list = new ArrayList<>(4);
        EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
        CoroutineContext current = this.context;
        if (current != empty) {
            list.add("context=" + current);
        }

        int cap = this.capacity;
        // A capacity of -3 is left out of the text, as are the empty context and the SUSPEND
        // policy. With an empty context, capacity 64 and SUSPEND, the text is only "capacity=64"
        // inside the brackets.
        if (cap != -3) {
            list.add("capacity=" + cap);
        }

        OverflowPolicy suspend = OverflowPolicy.SUSPEND;
        if (this.overflow != suspend) {
            list.add("onBufferOverflow=" + this.overflow);
        }

        return this.getClass().getSimpleName() + "[" + CollectionUtil.joinToString(list, ", ", null, null, null, 62) + "]";
    }
}
