package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A query on the event store: 0 asks whether a transport has pending events, 1 loads them. */
public final class EventStoreQuery {
  private final EventStore store;
  private final TransportContext context;
  private final int kind;

  public EventStoreQuery(EventStore store, TransportContext context, int kind) {
    this.store = store;
    this.context = context;
    this.kind = kind;
  }

  Object run() {
    List<TransportEvent> pending = store.events.get(context);
    if (kind == 0) return pending != null && !pending.isEmpty();
    return pending == null ? new ArrayList<TransportEvent>() : new ArrayList<>(pending);
  }
}
