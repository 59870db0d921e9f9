package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Kind 10: schedules an upload of every transport that has stored events (the work initializer's critical section). */
public final class ActionDispatcher implements Runnable {
  public final int kind;
  public final BackgroundMessageHandler initializer;

  public ActionDispatcher(int kind, BackgroundMessageHandler initializer) {
    this.kind = kind;
    this.initializer = initializer;
  }

  @Override
  public void run() {
    EventStore store = (EventStore) initializer.secondary;
    List<TransportContext> contexts;
    synchronized (store) {
      contexts = new ArrayList<>(store.events.keySet());
    }
    for (TransportContext context : contexts) ((Scheduler) initializer.tertiary).schedule(context, 1);
  }
}
