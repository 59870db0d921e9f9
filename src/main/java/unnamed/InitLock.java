package unnamed;

/** The lock a provider holds while it is being set. */
public final class InitLock {
  public final int kind;

  public InitLock(int kind) {
    this.kind = kind;
  }
}
