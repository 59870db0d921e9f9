package unnamed;

/** Starts the next task from a successful task's result. */
public interface SuccessContinuation {
  TaskCompletionSource then(Object result) throws Exception;
}
