package unnamed;

import java.util.ArrayList;

/**
 * A flow produced through a channel; capacity and overflow describe that channel's buffer.
 */
public abstract class ChannelFlow implements ValueFlow {
    public final ExecutionContext context;
    public final int capacity;
    public final OverflowPolicy overflow;

    public ChannelFlow(ExecutionContext context, int capacity, OverflowPolicy overflow) {
        this.context = context;
        this.capacity = capacity;
        this.overflow = overflow;
    }

    public abstract Object produce(ProducerHandle scope, ContinuationHandle cont);

    @Override
    public Object collect(ValueCollector collector, ContinuationFrame cont) {
        CollectBlock block = new CollectBlock(collector, this, null, 0);
        FlowScope scope = new FlowScope(cont.getContext(), cont);
        Object result = CoroutineSupport.startUndispatched(scope, scope, block);
        // The suspension marker is passed through; any other result becomes Unit.
        return result == CoroutineState.COROUTINE_SUSPENDED ? result : UnitValue.INSTANCE;
    }

    @Override
    public String toString() {
        // Only non-default settings are listed: an EmptyContext context, capacity -3 and SUSPEND
        // overflow are omitted. With only capacity set to 64, this prints e.g.
        // "Name[capacity=64]".
        ArrayList list = new ArrayList<>(4);
        EmptyContext empty = EmptyContext.INSTANCE;
        ExecutionContext current = this.context;
        if (current != empty) {
            list.add("context=" + current);
        }

        int cap = this.capacity;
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
