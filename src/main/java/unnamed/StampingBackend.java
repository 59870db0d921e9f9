package unnamed;

/** A backend that stamps each event with the backend's name and version. */
public final class StampingBackend implements TransportBackend {
  public final String name;
  public final String version;

  public StampingBackend(String name, String version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public TransportEvent decorate(TransportEvent event) {
    return event.withMetadata("backend", name).withMetadata("version", version);
  }
}
