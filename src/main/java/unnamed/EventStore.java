package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stored transport events, by transport; queries run one at a time. */
public final class EventStore {
  final Map<TransportContext, List<TransportEvent>> events = new HashMap<>();

  public synchronized void persist(TransportContext context, TransportEvent event) {
    events.computeIfAbsent(context, k -> new ArrayList<>()).add(event);
  }

  public synchronized Object execute(EventStoreQuery query) {
    return query.run();
  }
}
