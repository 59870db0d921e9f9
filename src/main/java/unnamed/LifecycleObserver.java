package unnamed;

/** Told of each lifecycle event of its owner. */
public interface LifecycleObserver {
  void onLifecycleEvent(Source source, LifecycleEvent event);
}
