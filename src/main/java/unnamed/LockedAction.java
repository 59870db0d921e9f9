package unnamed;

/** Work run while a store's lock is held; returns its result. */
public interface LockedAction {
  Object a() throws Exception;
}
