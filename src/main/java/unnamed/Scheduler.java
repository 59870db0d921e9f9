package unnamed;

/** Schedules the upload of a transport's stored events. */
public interface Scheduler {
  void schedule(TransportContext context, int attempt);
}
