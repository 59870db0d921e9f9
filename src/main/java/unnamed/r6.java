package unnamed;

/** A backend that stamps each event with the backend's name and version. */
public final class r6 implements ba0 {
  public final String name;
  public final String version;

  public r6(String name, String version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public a4 a(a4 event) {
    return event.withMetadata("backend", name).withMetadata("version", version);
  }
}
