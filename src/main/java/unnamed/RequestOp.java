package unnamed;

/** A named operation of the remote service, with the versions that support it. */
public final class RequestOp {
  public final String name;
  public final int oldVersion;
  public final long version;
  public final boolean required;

  public RequestOp(String name, int oldVersion, long version, boolean required) {
    this.name = name;
    this.oldVersion = oldVersion;
    this.version = version;
    this.required = required;
  }
}
