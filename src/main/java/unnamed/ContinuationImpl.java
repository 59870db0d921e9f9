/*
 * Chains suspend-function frames. resumeWith runs this frame's body. When the body finishes
 * without suspending, its value or caught failure goes to the next frame in a loop rather than by
 * recursion. The loop stops at the first completion that is not a ContinuationImpl, which gets the
 * outcome through its own resumeWith.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/** A suspend-function frame: invokeSuspend runs the body; a finished body resumes the completion. */
public abstract class ContinuationImpl implements Continuation {
    public final Continuation completion;
    public Continuation interceptedCache;

    public ContinuationImpl(Continuation completion) { this.completion = completion; }

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() { return completion.getContext(); }

    @Override
    public final void resumeWith(Object result) {
        ContinuationImpl frame = this;
        while (true) {
            Continuation next = frame.completion;
            Object outcome;
            try {
                outcome = frame.invokeSuspend(result);
                // The body has suspended and will resume this frame later, so nothing passes
                // upward now.
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return;
            } catch (Throwable e) {
                // A throwing body becomes a failure result that is passed up like any value.
                outcome = ResultKt.createFailure(e);
            }
            if (!(next instanceof ContinuationImpl)) {
                next.resumeWith(outcome);
                return;
            }
            frame = (ContinuationImpl) next;
            result = outcome;
        }
    }
}
