package unnamed;

/** A fingerprint request's reader and manifest store; execute runs manifest work under the manifest lock until closed. */
public final class FingerprintReadSession implements AutoCloseable {
  public final RandomAccessReader reader;
  public final ManifestStore store;
  private volatile boolean closed;

  public FingerprintReadSession(RandomAccessReader reader, ManifestStore store) {
    this.reader = reader;
    this.store = store;
  }

  public Object execute(LockedAction action) {
    if (closed) Check.fail("Check failed.");
    return store.store.withFileLock(action);
  }

  @Override
  public void close() {
    closed = true;
  }
}
