package unnamed;

public final class TaskCompletionHelper {
    public final TaskCompletionSource taskSource;

    public TaskCompletionHelper() {
        this.taskSource = new TaskCompletionSource();
    }

    public final void setException(Exception exc) {
        this.taskSource.l(exc);
    }

    public final void setResult(Object obj) {
        this.taskSource.k(obj);
    }

    /**
     * Returns false and changes nothing if the task already completed. Because c is tested and set
     * under the same lock, only one concurrent completion wins.
     */
    public final boolean trySetException(Exception exc) {
        TaskCompletionSource taskCompletionSource = this.taskSource;
        Equality.k(exc, "Exception must not be null");
        synchronized (taskCompletionSource.a) {
            if (taskCompletionSource.c) {
                return false;
            }
            taskCompletionSource.c = true;
            taskCompletionSource.f = exc;
        }
        // Runs outside the lock, and only for the call that completed the task.
        taskCompletionSource.b.f(taskCompletionSource);
        return true;
    }

    /**
     * Same as trySetException, but a second completion is silently ignored.
     */
    public final void trySetResult(Object obj) {
        TaskCompletionSource taskCompletionSource = this.taskSource;
        synchronized (taskCompletionSource.a) {
            if (taskCompletionSource.c) {
                return;
            }
            taskCompletionSource.c = true;
            taskCompletionSource.e = obj;
        }
        taskCompletionSource.b.f(taskCompletionSource);
    }
}
