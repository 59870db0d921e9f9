package unnamed;

/** The size of a cache and the most it may hold, in bytes. */
public final class CacheStats {
  public final long currentSize;
  public final long maxSize;

  public CacheStats(long currentSize, long maxSize) {
    this.currentSize = currentSize;
    this.maxSize = maxSize;
  }
}
