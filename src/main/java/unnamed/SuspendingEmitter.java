package unnamed;

// forwards each collected value to a channel
public final class SuspendingEmitter implements ValueCollector {
    public final SendTarget channel;

    public SuspendingEmitter(ProducerHandle channel) {
        this.channel = channel;
    }

    @Override
    public final Object emit(Object item, ContinuationHandle cont) {
        Object sent = channel.send(cont, item);
        // The suspension marker is passed up so the collector suspends until the send completes.
        if (sent == CoroutineState.COROUTINE_SUSPENDED) {
            return sent;
        }
        return UnitValue.INSTANCE;
    }
}
