package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/** Source ids seen changed in this process; their leases are refused until the source is removed. */
public final class SourceRegistry {
  private SourceRegistry() {}

  public static final ConcurrentHashMap.KeySetView<String, Boolean> modified = ConcurrentHashMap.newKeySet();

  public static void clear(String sourceId) {
    modified.remove(sourceId);
  }

  /** Cancels the registered fingerprint operation of a source that changed. */
  public static void release(String sourceId) {
    FingerprintOperation operation = (FingerprintOperation) SourcePicker.fingerprintOperation.get();
    if (operation != null && operation.sourceId.equals(sourceId)) operation.sink.cancelled.set(true);
  }
}
