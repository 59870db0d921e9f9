package unnamed;

import java.util.concurrent.ScheduledFuture;

/** Schedules work that completes the given completer, and returns the scheduled task. */
public interface ScheduledExecutor {
    ScheduledFuture schedule(ResultHolder completer);
}
