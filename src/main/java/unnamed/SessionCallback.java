package unnamed;

/** Told when the session pool invalidates its leases. */
public interface SessionCallback {
  void onInvalidate();
}
