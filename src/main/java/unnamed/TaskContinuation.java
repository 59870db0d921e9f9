package unnamed;

/** Turns a completed task into the next task's value. */
public interface TaskContinuation {
  Object then(TaskCompletionSource task) throws Exception;
}
