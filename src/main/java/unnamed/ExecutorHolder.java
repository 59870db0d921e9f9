package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Schedules on scheduler, but runs each task on the executor f. */
public final class ExecutorHolder {
    public final Executor f;
    private final ScheduledExecutorService scheduler;

    public ExecutorHolder(Executor f, ScheduledExecutorService scheduler) {
        this.f = f;
        this.scheduler = scheduler;
    }

    public ScheduledFuture schedule(Runnable runnable, long delay, TimeUnit unit) {
        return new DelegatingScheduledFuture(completer -> scheduler.schedule(new ExecutorTask(this, runnable, completer, 0), delay, unit));
    }
}
