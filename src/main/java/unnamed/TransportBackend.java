package unnamed;

/** A transport backend: it prepares each event for its own wire format. */
public interface TransportBackend {
  TransportEvent decorate(TransportEvent event);
}
