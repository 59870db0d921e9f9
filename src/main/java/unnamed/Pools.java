/*
 * Process-wide statics built at class load: a replaceable volatile factory and the single
 * SourceSessionManager that AsyncQueryTask uses.
 */
package unnamed;

public abstract class Pools {
  public static volatile LockedAction factory;
  public static final SourceSessionManager sharedPool;
  static {
    factory = new PoolImpl(3);
    sharedPool = new SourceSessionManager(new PoolImpl(4));
  }
}
