/*
 * Continuation frame for a suspending body, which keeps each resumed result and re-enters the body
 * with itself as the frame.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class ResumableContinuation extends ContinuationImpl {
  public Object result;
  public int label;
  public boolean started;
  public final Function2 body;
  public Function2 caller;
  public Object callerFrame;
  
  public ResumableContinuation(Function2 body, Continuation completion) {
    super(completion);
    this.body = body;
  }
  
  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // The top bit of label is set before re-entry, leaving the lower bits intact.
    this.label |= Integer.MIN_VALUE;
    return this.body.invoke(null, this);
  }
}
