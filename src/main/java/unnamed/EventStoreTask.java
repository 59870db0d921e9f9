/*
 * Runs one event-store query for a transport as a task. Kind 0 asks whether the transport has
 * pending events, and any other kind loads them.
 */
package unnamed;

public final class EventStoreTask implements TaskCallable {
    public final int kind;
    public final EventStoreSource source;
    public final TransportContext key;

    public EventStoreTask(EventStoreSource source, TransportContext key, int kind) {
        this.kind = kind;
        this.source = source;
        this.key = key;
    }

    @Override
    public final Object call() {
        int kind = this.kind;
        TransportContext key = this.key;
        EventStoreSource source = this.source;
        // Kind 0 returns a Boolean from query 0; every other kind returns an Iterable from query
        // 1.
        switch (kind) {
            case 0: {
                EventStore store = source.store;
                // EventStore.execute is synchronized, so this query cannot overlap a concurrent
                // persist.
                return (Boolean) store.execute(new EventStoreQuery(store, key, 0));
            }
            default: {
                EventStore store = source.store;
                // The query returns a fresh list, so the caller can iterate while later events are
                // persisted.
                return (Iterable) store.execute(new EventStoreQuery(store, key, 1));
            }
        }
    }
}
