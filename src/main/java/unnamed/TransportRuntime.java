package unnamed;

import java.util.logging.Logger;

/** Schedules transport events: each goes to its backend, the event store and the upload scheduler. */
public final class TransportRuntime {
  public static final Logger f = Logger.getLogger("TransportRuntime");
  public final BackendRegistry c;
  public final SectionGuard e = new SectionGuard();
  public final ProviderRegistry store;
  public final Scheduler scheduler;

  public TransportRuntime(BackendRegistry c, ProviderRegistry store, Scheduler scheduler) {
    this.c = c;
    this.store = store;
    this.scheduler = scheduler;
  }
}
