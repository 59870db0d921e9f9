/*
 * Defers the choice of wrapper mode until run time. Each task stores an executor holder, a
 * runnable, a result holder and a kind. Running the task hands a new RunnableWrapper to the
 * holder's executor and does not run the runnable itself.
 */
package unnamed;

/**
 * Posts the runnable to executorHolder.executor, wrapped in a RunnableWrapper whose mode depends on kind.
 */
public final class ExecutorTask implements Runnable {
    public final int kind;
    public final ExecutorHolder executor;
    public final Runnable runnable;
    public final ResultHolder result;

    public ExecutorTask(ExecutorHolder executorHolder, Runnable runnable, ResultHolder resultHolder, int i) {
        this.kind = i;
        this.executor = executorHolder;
        this.runnable = runnable;
        this.result = resultHolder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        ResultHolder resultHolder = this.result;
        ExecutorHolder executorHolder = this.executor;
        Runnable runnable = this.runnable;
        // Maps kind to wrapper mode: kind 0 gives mode 0, kind 1 gives mode 2, and any other kind
        // gives mode 1.
        switch (i) {
            case 0:
                executorHolder.executor.execute(new RunnableWrapper(runnable, resultHolder, 0));
                return;
            case 1:
                executorHolder.executor.execute(new RunnableWrapper(runnable, resultHolder, 2));
                return;
            default:
                executorHolder.executor.execute(new RunnableWrapper(runnable, resultHolder, 1));
                return;
        }
    }
}
