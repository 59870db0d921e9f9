package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class SuspendingContinuation extends ContinuationImpl {
    public int labelBits;
    public Object result;
    public final Function2 caller;
    public JobBase parentJob;
    public Object value;
    public Function2 stateOwner;
    public ProducerHandle pending;
    public Object state;

    public SuspendingContinuation(Function2 caller, Continuation completion) { super(completion); this.caller = caller; }

    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Sets the top bit of labelBits before re-entering caller with this continuation; the call
        // reports its result, which is the suspension marker only when it suspended.
        this.labelBits |= Integer.MIN_VALUE;
        return caller.invoke(null, this);
    }
}
