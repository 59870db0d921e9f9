/*
 * Continues an RPC reply: wraps it in an already completed task and reads it on the given executor
 * with RpcReplyReader, which fails on an error entry or a missing reply.
 */
package unnamed;

import java.util.concurrent.Executor;

/** Reads the service's reply on the given executor. */
public final class ReplyReading implements SuccessContinuation {
  public final PushServiceAccess paths;
  public final Executor executor;
  public final int kind;

  public ReplyReading(PushServiceAccess paths, Executor executor, int kind) {
    this.paths = paths;
    this.executor = executor;
    this.kind = kind;
  }

  @Override
  public TaskCompletionSource then(Object reply) {
    return ProfileUtils.completedTask(reply).continueWith(executor, new RpcReplyReader());
  }
}
