package unnamed;

/** A transport backend: it prepares each event for its own wire format. */
public interface ba0 {
  a4 a(a4 event);
}
