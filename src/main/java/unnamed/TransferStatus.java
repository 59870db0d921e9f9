package unnamed;

/** A ledger item's state: PENDING is being released, LARGE_HELD usable, LARGE_CHANGED seen changed since it was saved. */
public enum TransferStatus {
  PENDING, LARGE_HELD, LARGE_CHANGED
}
