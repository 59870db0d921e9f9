/*
 * Holds a one-shot outcome (value, exception or copied cancel) guarded by lock, and passes
 * completion to listeners through a TaskListenerQueue. Setters mark the task complete under the
 * lock and flush the queue outside it; adding a listener flushes again if the task is already
 * complete, so late listeners still run. continueWith and onSuccessTask each create a new source
 * that a listener on this one completes.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/** A result that completes later: once, with a value, an exception or a cancel. */
public final class TaskCompletionSource<T> {
  public final Object lock = new Object();
  public final TaskListenerQueue listeners = new TaskListenerQueue();
  public boolean complete;
  public volatile boolean canceled;
  public Object result;
  public Exception exception;

  public boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  public boolean isSuccessful() {
    synchronized (lock) {
      return complete && !canceled && exception == null;
    }
  }

  /** The result; a failure of the given type is thrown as itself. */
  @SuppressWarnings("unchecked")
  public <X extends Throwable> T getResult(Class<X> type) throws X {
    synchronized (lock) {
      if (!complete) Checks.fail("Task is not yet complete");
      // Cancel is checked before the exception, so a cancelled task never rethrows its failure.
      if (canceled) throw new CancellationException("Task is already canceled.");
      // A failure of the requested type is thrown as itself; any other is wrapped in
      // IllegalStateException.
      if (type.isInstance(exception)) throw type.cast(exception);
      if (exception != null) throw new IllegalStateException(exception);
      return (T) result;
    }
  }

  public void setResult(T value) {
    synchronized (lock) {
      // A second completion attempt goes to Checks.fail rather than overwriting the outcome.
      if (complete) Checks.fail("Task is already complete");
      complete = true;
      result = value;
    }
    // The flush runs after the synchronized block, so listener code does not run while the lock is
    // held.
    listeners.flush(this);
  }

  public void setException(Exception e) {
    Equality.checkNotNull(e, "Exception must not be null");
    synchronized (lock) {
      if (complete) Checks.fail("Task is already complete");
      complete = true;
      exception = e;
    }
    listeners.flush(this);
  }

  public void flushIfComplete() {
    synchronized (lock) {
      if (!complete) return;
    }
    listeners.flush(this);
  }

  public TaskCompletionSource<T> addOnCompleteListener(Executor executor, CompleteListener listener) {
    listeners.add(new ListenerEntry(executor, listener));
    flushIfComplete();
    return this;
  }

  /** A task of the continuation's value, computed on the executor once this one completes. */
  public TaskCompletionSource continueWith(Executor executor, TaskContinuation continuation) {
    TaskCompletionSource next = new TaskCompletionSource();
    addOnCompleteListener(executor, task -> new CallableRunnable(next, () -> continuation.then(task)).run());
    return next;
  }

  /** On success, the task the continuation starts from the result; a failure or cancel passes on. */
  public TaskCompletionSource onSuccessTask(Executor executor, SuccessContinuation continuation) {
    TaskCompletionSource next = new TaskCompletionSource();
    addOnCompleteListener(executor, task -> {
      if (!task.isSuccessful()) {
        // A failure or cancel is copied as it is, so next mirrors this task's outcome.
        next.completeFrom(task);
        return;
      }
      try {
        // next completes only when the returned task does; a null returned task raises
        // NullPointerException, which the catch turns into next's exception.
        continuation.then(task.result).addOnCompleteListener(TaskExecutorHolder.DIRECT, next::completeFrom);
      } catch (Exception e) {
        next.setException(e);
      }
    });
    return next;
  }

  void completeFrom(TaskCompletionSource<T> other) {
    synchronized (lock) {
      if (complete) Checks.fail("Task is already complete");
      complete = true;
      // canceled, result and exception are copied together under the lock, so next reports the
      // same kind of outcome as other.
      canceled = other.canceled;
      result = other.result;
      exception = other.exception;
    }
    listeners.flush(this);
  }
}
