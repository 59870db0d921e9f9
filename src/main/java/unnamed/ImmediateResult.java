package unnamed;

/** The result an initializer reports. */
public final class ImmediateResult {
  public final Status status;

  public ImmediateResult(Status status) {
    this.status = status;
  }
}
