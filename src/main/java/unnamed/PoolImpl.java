package unnamed;

/** Kind 3 supplies the shared session pool; kind 4 is the pool's invalidate hook, which cancels in-flight source work. */
public final class PoolImpl implements LockedAction, SessionCallback {
  public final int kind;

  public PoolImpl(int kind) {
    this.kind = kind;
  }

  @Override
  public Object run() {
    return Pools.sharedPool;
  }

  @Override
  public void onInvalidate() {
    CancellationRelay.cancelActive();
  }
}
