package unnamed;

/** The events a lifecycle goes through. */
public enum LifecycleEvent {
  ON_CREATE,
  ON_PAUSE,
  ON_STOP,
  ON_DESTROY
}
