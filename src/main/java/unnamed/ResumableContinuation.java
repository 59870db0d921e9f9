package unnamed;

public final class ResumableContinuation extends BaseContinuation {
  public Object result;
  public int label;
  public boolean started;
  public final SuspendBody body;
  public SuspendBody caller;
  public CallerFrame callerFrame;
  
  public ResumableContinuation(SuspendBody body, BaseContinuation completion) {
    super(completion);
    this.body = body;
  }
  
  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Sets the sign bit but keeps label's low bits; the body receives this continuation to read
    // both.
    this.label |= Integer.MIN_VALUE;
    return this.body.invoke(null, this);
  }
}
