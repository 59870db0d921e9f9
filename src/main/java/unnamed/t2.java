package unnamed;

/** Stores one event and schedules its upload, as one critical section. */
public final class t2 implements Runnable {
  private final cd registrar;
  private final TransportContext context;
  private final a4 event;
  private final int attempt;

  public t2(cd registrar, TransportContext context, a4 event, int attempt) {
    this.registrar = registrar;
    this.context = context;
    this.event = event;
    this.attempt = attempt;
  }

  @Override
  public void run() {
    registrar.store.persist(context, event);
    registrar.scheduler.schedule(context, attempt);
  }
}
