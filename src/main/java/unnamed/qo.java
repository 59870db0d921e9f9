package unnamed;

/** Ends the deletion: a read reply leaves nothing more to do, so the task completes with null. */
public final class qo implements SuccessContinuation {
  public final dd paths;
  public final int kind;

  public qo(dd paths, int kind) {
    this.paths = paths;
    this.kind = kind;
  }

  @Override
  public TaskCompletionSource then(Object reply) {
    return ProfileUtils.completedTask(null);
  }
}
