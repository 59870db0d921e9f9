package unnamed;

/**
 * Process-wide lifecycle: the numbers of started and resumed activities; when they are zero the
 * delayed step (TaskDispatcher kind 10) sends ON_PAUSE, then ON_STOP.
 */
public final class AppLifecycleTracker implements LifecycleRegistrar {
  public final LifecycleDispatcher registry;
  public int startedCount;
  public int resumedCount;
  public boolean pauseSent = true;
  public boolean stopSent = true;

  public AppLifecycleTracker(LifecycleDispatcher registry) {
    this.registry = registry;
  }

  @Override
  public LifecycleDispatcher getRegistry() {
    return registry;
  }
}
