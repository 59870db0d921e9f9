package unnamed;

/** Work put off until it is posted; runs at most once. */
public final class DeferredTask {
  public Runnable pending;

  public DeferredTask(Runnable pending) {
    this.pending = pending;
  }

  /** Runs the task's pending work, if any, and clears it. */
  public static void runPending(DeferredTask task) {
    Runnable work = task.pending;
    task.pending = null;
    if (work != null) work.run();
  }
}
