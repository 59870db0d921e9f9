package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A query on the event store: 0 asks whether a transport has pending events, 1 loads them. */
public final class ProviderQuery {
  private final ProviderRegistry registry;
  private final TransportContext context;
  private final int kind;

  public ProviderQuery(ProviderRegistry registry, TransportContext context, int kind) {
    this.registry = registry;
    this.context = context;
    this.kind = kind;
  }

  Object run() {
    List<TransportEvent> pending = registry.events.get(context);
    if (kind == 0) return pending != null && !pending.isEmpty();
    return pending == null ? new ArrayList<TransportEvent>() : new ArrayList<>(pending);
  }
}
