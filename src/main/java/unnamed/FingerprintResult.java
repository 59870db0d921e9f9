/*
 * Reports the source size in bytes and the bytes covered so far.
 */
package unnamed;

/** Progress of a fingerprint operation after one call. */
public final class FingerprintResult {
  public final String sourceId;
  public final long bytes;
  /**
   * The chunks done times the chunk size, capped at bytes so a short last chunk cannot overshoot.
   */
  public final long processed;
  public final boolean complete;
  public final FingerprintMode mode;

  public FingerprintResult(String sourceId, long bytes, long processed, boolean complete, FingerprintMode mode) {
    this.sourceId = sourceId;
    this.bytes = bytes;
    this.processed = processed;
    this.complete = complete;
    this.mode = mode;
  }
}
