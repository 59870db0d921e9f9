package unnamed;

import java.util.concurrent.Executor;

public final class TaskExecutorHolder {
  /** Runs each command at once on the calling thread. */
  public static final Executor DIRECT = Runnable::run;
}
