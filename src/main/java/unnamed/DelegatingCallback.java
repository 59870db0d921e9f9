package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * An implementation of a callback that delegates to {@code delegate},
 * clearing the owner once a resume succeeds.
 */
public final class DelegatingCallback implements ResponseHandler, Continuation {
    public final OwnerRef owner;
    public final ResumableContinuation delegate;

    public DelegatingCallback(OwnerRef owner, ResumableContinuation delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final void dispatch(DispatchTarget target, int value) { delegate.dispatch(target, value);}

    @Override
    public final CoroutineContext getContext() { return delegate.context;}

    @Override
    public final void resumeWith(Object paramObject) { delegate.resumeWith(paramObject);}

    /**
     * The cancellation handler is wrapped so it also knows the owner. A non-null result means the
     * resume was claimed, and only then is the owner cleared.
     */
    @Override
    public final ResultHolder tryResume(Object token, CancelHandler onCancellation) {
        Unit value = (Unit) token;
        OwnerRef owner = this.owner;
        OwnerCancelHandler wrapped = new OwnerCancelHandler(owner, this);
        ResultHolder result = delegate.tryResume(value, wrapped);
        if (result != null) {
            OwnerRef.ownerUpdater.set(owner, null);
        }
        return result;
    }

    @Override
    public final void completeResume(Object token) { delegate.completeResume(token);}
}
