package unnamed;

/** Work run while a store's lock is held; returns its result. */
public interface LockedAction {
  Object run() throws Exception;
}
