package unnamed;

public final class SuspendingContinuation extends ContinuationImpl {
    public int labelBits;
    public Object result;
    public final StateOwner caller;
    public ParentJob parentJob;
    public Object value;
    public StateOwner stateOwner;
    public ReceiveChannel pending;
    public SuspendState state;

    public SuspendingContinuation(StateOwner caller, ContinuationImpl completion) { this.caller = caller; super(completion); }

    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Sets the top bit of labelBits before re-entering caller with this continuation; the call
        // always reports suspension.
        this.labelBits |= Integer.MIN_VALUE;
        caller.invoke(null, this);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
