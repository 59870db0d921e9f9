package unnamed;

import java.util.concurrent.Executor;

/** The executor f that scheduled tasks run on. */
public final class ExecutorHolder {
    public final Executor f;

    public ExecutorHolder(Executor f) { this.f = f; }
}
