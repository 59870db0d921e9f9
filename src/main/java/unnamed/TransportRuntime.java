package unnamed;

import java.util.logging.Logger;

/** Schedules transport events: each goes to its backend, the event store and the upload scheduler. */
public final class TransportRuntime {
  public static final Logger LOGGER = Logger.getLogger("TransportRuntime");
  public final BackendRegistry backends;
  public final SectionGuard guard = new SectionGuard();
  public final EventStore store;
  public final Scheduler scheduler;

  public TransportRuntime(BackendRegistry backends, EventStore store, Scheduler scheduler) {
    this.backends = backends;
    this.store = store;
    this.scheduler = scheduler;
  }
}
