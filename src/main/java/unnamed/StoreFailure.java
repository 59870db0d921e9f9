package unnamed;

/** A saved-source failure with its status. */
public final class StoreFailure extends RuntimeException {
  public final StatusCode status;

  public StoreFailure(StatusCode status) {
    super(status.name());
    this.status = status;
  }
}
