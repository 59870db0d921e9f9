/*
 * Wraps a PendingContinuation so that it can serve both as a ResponseHandler and as a Continuation
 * for an AsyncLock waiter. Cancellation, context, resumeWith and completeResume pass straight
 * through to the delegate. tryResume alone adds behaviour: it substitutes its own cancel hook and
 * updates the lock's owner slot.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

/**
 * An implementation of a callback that delegates to {@code delegate},
 * clearing the owner once a resume succeeds.
 */
public final class DelegatingCallback implements ResponseHandler, Continuation {
    public final AsyncLock owner;
    public final PendingContinuation delegate;

    public DelegatingCallback(AsyncLock owner, PendingContinuation delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final void onCancellation(Segment target, int value) { delegate.onCancellation(target, value);}

    @Override
    public final CoroutineContext getContext() { return delegate.context;}

    @Override
    public final void resumeWith(Object result) { delegate.resumeWith(result);}

    @Override
    public final ResultHolder tryResume(Object token, Function1 onCancellation) {
        // The token must be a Unit; any other type throws ClassCastException before the delegate
        // is reached.
        Unit value = (Unit) token;
        AsyncLock owner = this.owner;
        // The caller's onCancellation is not forwarded. An OwnerCancelHandler built from the lock
        // and this wrapper goes to the delegate instead.
        OwnerCancelHandler wrapped = new OwnerCancelHandler(owner, this);
        ResultHolder result = delegate.tryResume(value, wrapped);
        // The delegate returns null when the resume did not take, and in that case the owner slot
        // is left as it was.
        if (result != null) {
            AsyncLock.ownerUpdater.set(owner, null);
        }
        return result;
    }

    @Override
    public final void completeResume(Object token) { delegate.completeResume(token);}
}
