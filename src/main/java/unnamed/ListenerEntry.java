package unnamed;

import java.util.concurrent.Executor;

/** One queued task listener and the executor it runs on. */
public final class ListenerEntry {
  private final Executor executor;
  private final Object listener;
  private final int kind;

  public ListenerEntry(Executor executor, CompleteListener listener) {
    this(executor, listener, 0);
  }

  public ListenerEntry(Executor executor, FailureListener listener) {
    this(executor, listener, 1);
  }

  public ListenerEntry(Executor executor, CancelListener listener) {
    this(executor, listener, 2);
  }

  private ListenerEntry(Executor executor, Object listener, int kind) {
    this.executor = executor;
    this.listener = listener;
    this.kind = kind;
  }

  /** Runs the listener if the outcome is the one it waits for. */
  void onComplete(TaskCompletionSource task) {
    if (kind == 0) {
      executor.execute(() -> ((CompleteListener) listener).onComplete(task));
    } else if (kind == 2) {
      if (task.canceled) executor.execute(() -> ((CancelListener) listener).onCanceled());
    } else if (!task.isSuccessful() && !task.canceled) {
      executor.execute(() -> ((FailureListener) listener).onFailure(task.exception));
    }
  }
}
