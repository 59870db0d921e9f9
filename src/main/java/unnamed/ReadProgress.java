package unnamed;

/** One step of a local read: bytes checked so far, the total, and whether the read is complete. */
public final class ReadProgress {
  public final Long checked;
  public final Long total;
  public final boolean complete;

  public ReadProgress(Long checked, Long total, boolean complete) {
    this.checked = checked;
    this.total = total;
    this.complete = complete;
  }
}
