package unnamed;

/** Ends the deletion: a read reply leaves nothing more to do, so the task completes with null. */
public final class DeletionDone implements SuccessContinuation {
  public final PushServiceAccess paths;
  public final int kind;

  public DeletionDone(PushServiceAccess paths, int kind) {
    this.paths = paths;
    this.kind = kind;
  }

  @Override
  public TaskCompletionSource then(Object reply) {
    return ProfileUtils.completedTask(null);
  }
}
