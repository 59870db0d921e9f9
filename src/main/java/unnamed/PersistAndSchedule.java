/*
 * Stores one event through the registrar's store, then schedules the context's upload with the
 * given attempt number.
 */
package unnamed;

/** Stores one event and schedules its upload, as one critical section. */
public final class PersistAndSchedule implements Runnable {
  private final TransportRuntime registrar;
  private final TransportContext context;
  private final TransportEvent event;
  private final int attempt;

  public PersistAndSchedule(TransportRuntime registrar, TransportContext context, TransportEvent event, int attempt) {
    this.registrar = registrar;
    this.context = context;
    this.event = event;
    this.attempt = attempt;
  }

  @Override
  public void run() {
    // Order matters: the event is stored before its upload is scheduled.
    registrar.store.persist(context, event);
    registrar.scheduler.schedule(context, attempt);
  }
}
