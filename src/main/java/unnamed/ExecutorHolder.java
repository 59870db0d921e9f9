package unnamed;

import java.util.concurrent.Executor;

/** The executor that scheduled tasks run on. */
public final class ExecutorHolder {
    public final Executor executor;

    public ExecutorHolder(Executor executor) { this.executor = executor; }
}
