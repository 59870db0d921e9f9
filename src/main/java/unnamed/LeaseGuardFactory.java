package unnamed;

/**
 * Makes the guards for ledger work for one lease: valid while the pool still issues this lease for this identity and,
 * for fingerprint work, while the operation is still the registered, uncancelled one.
 */
public final class LeaseGuardFactory implements GuardFactory {
  public final SourceSession record;
  public final SourceSessionManager manager;
  public final FingerprintOperation operation;

  public LeaseGuardFactory(SourceSession record, SourceSessionManager manager) {
    this(record, manager, null);
  }

  public LeaseGuardFactory(SourceSession record, SourceSessionManager manager, FingerprintOperation operation) {
    this.record = record;
    this.manager = manager;
    this.operation = operation;
  }

  @Override
  public LeaseGuard createGuard(AppIdentity identity) {
    return () -> {
      if (!identity.equals(record.key) || !manager.requireSession(record.id).equals(record)) throw new IllegalStateException("Check failed.");
      if (operation != null && (SourcePicker.fingerprintOperation.get() != operation || operation.sink.cancelled.get())) {
        throw new IllegalStateException("Check failed.");
      }
    };
  }
}
