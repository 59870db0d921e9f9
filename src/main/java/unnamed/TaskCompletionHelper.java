/*
 * Completes a single TaskCompletionSource with a result or an exception. The set methods delegate
 * directly, while the try methods check and mark completion themselves under the source's lock and
 * then flush its listeners.
 */
package unnamed;

public final class TaskCompletionHelper {
    public final TaskCompletionSource taskSource;

    public TaskCompletionHelper() {
        this.taskSource = new TaskCompletionSource();
    }

    public final void setException(Exception exc) {
        this.taskSource.setException(exc);
    }

    public final void setResult(Object result) {
        this.taskSource.setResult(result);
    }

    /**
     * Returns false and changes nothing if the task already completed. Because complete is tested and set
     * under the same lock, only one concurrent completion wins.
     */
    public final boolean trySetException(Exception exc) {
        TaskCompletionSource taskCompletionSource = this.taskSource;
        // A null exception fails here, before the lock is taken or any state changes.
        Equality.checkNotNull(exc, "Exception must not be null");
        synchronized (taskCompletionSource.lock) {
            if (taskCompletionSource.complete) {
                return false;
            }
            taskCompletionSource.complete = true;
            taskCompletionSource.exception = exc;
        }
        // Listeners are flushed after the lock is released, so the lock is not held while they
        // run.
        taskCompletionSource.listeners.flush(taskCompletionSource);
        return true;
    }

    /**
     * Works like trySetException, except that a null result is accepted and the caller gets no
     * sign of whether this call won.
     */
    public final void trySetResult(Object result) {
        TaskCompletionSource taskCompletionSource = this.taskSource;
        synchronized (taskCompletionSource.lock) {
            if (taskCompletionSource.complete) {
                return;
            }
            taskCompletionSource.complete = true;
            taskCompletionSource.result = result;
        }
        taskCompletionSource.listeners.flush(taskCompletionSource);
    }
}
