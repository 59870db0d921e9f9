package unnamed;

/** Key of a tracked service in a registry of services. */
public final class ServiceKey {
  public final TrackedService service;

  public ServiceKey(TrackedService service) {
    this.service = service;
  }
}
