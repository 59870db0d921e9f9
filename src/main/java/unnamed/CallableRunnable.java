package unnamed;

import java.util.concurrent.Callable;

/** Runs a callable and completes the task with its value or its exception. */
public final class CallableRunnable implements Runnable {
  private final TaskCompletionSource task;
  private final Callable callable;

  public CallableRunnable(TaskCompletionSource task, Callable callable) {
    this.task = task;
    this.callable = callable;
  }

  @Override
  public void run() {
    Object value;
    try {
      value = callable.call();
    } catch (Exception e) {
      task.setException(e);
      return;
    }
    task.setResult(value);
  }
}
