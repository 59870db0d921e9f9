package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;

/**
 * A continuation resumed at most once, and cancelled with its job. getResult gives the suspension
 * marker until resumed; a resume after that goes to the wrapped (intercepted) continuation.
 */
public final class PendingContinuation implements Continuation, SegmentWaiter {
    private static final Object ACTIVE = new ResultHolder(15, "ACTIVE");
    public static final ResultHolder RESUME_TOKEN = new ResultHolder(15, "RESUME_TOKEN");
    private static final AtomicIntegerFieldUpdater<PendingContinuation> DECISION = AtomicIntegerFieldUpdater.newUpdater(PendingContinuation.class, "decision");
    private static final AtomicReferenceFieldUpdater<PendingContinuation, Object> STATE = AtomicReferenceFieldUpdater.newUpdater(PendingContinuation.class, Object.class, "state");

    public final Continuation delegate;
    public final CoroutineContext context;
    private volatile int decision;
    private volatile Object state = ACTIVE;
    private Segment segment;
    private int index;
    private JobNode cancelNode;

    public PendingContinuation(int mode, Continuation delegate) {
        this.delegate = delegate;
        this.context = delegate.getContext();
    }

    @Override
    public CoroutineContext getContext() { return context; }

    /** Ties this continuation to the job of its context: cancelling the job cancels it. */
    public void initCancellability() {
        JobBase job = (JobBase) context.get(JobElement.KEY);
        if (job == null) return;
        if (job.isCompleted() || !job.isActive()) {
            cancel(job.cancellationException());
            return;
        }
        JobNode node = new CancelNode(this);
        node.job = job;
        cancelNode = node;
        job.addNode(node);
    }

    /** Records the segment cell this continuation waits in, so a cancel frees it. */
    @Override
    public void onCancellation(Segment segment, int index) {
        this.segment = segment;
        this.index = index;
    }

    public Object getResult() {
        if (DECISION.compareAndSet(this, 0, 1)) return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        Object s = state;
        if (s instanceof FailedState) throw sneaky(((FailedState) s).cause);
        return s;
    }

    @Override
    public void resumeWith(Object result) {
        resume(result instanceof Result.Failure ? new FailedState(((Result.Failure) result).exception, false) : result, null);
    }

    public void resume(Object value, Function1 onCancellation) {
        if (tryResume(value, onCancellation) != null) {
            completeResume(RESUME_TOKEN);
            return;
        }
        Object s = state;
        if (s instanceof CompletedExceptionally && CompletedExceptionally.resumedUpdater.compareAndSet(s, 0, 1)) {
            if (onCancellation != null) onCancellation.invoke(((CompletedExceptionally) s).cause);
            return;
        }
        throw new IllegalStateException("Already resumed, but proposed with update " + value);
    }

    /** Claims the resume with value: returns a token for completeResume, or null when already resumed or cancelled. */
    public ResultHolder tryResume(Object value, Function1 onCancellation) {
        if (!STATE.compareAndSet(this, ACTIVE, value)) return null;
        releaseClaimed();
        return RESUME_TOKEN;
    }

    public void completeResume(Object token) {
        if (DECISION.compareAndSet(this, 0, 2)) return;
        Object s = state;
        delegate.resumeWith(s instanceof FailedState ? ResultKt.createFailure(((FailedState) s).cause) : s);
    }

    public boolean cancel(Throwable cause) {
        if (!STATE.compareAndSet(this, ACTIVE, new CompletedExceptionally(cause, false))) return false;
        releaseClaimed();
        Segment seg = segment;
        if (seg != null) seg.onCancellation(index, cause);
        completeResume(RESUME_TOKEN);
        return true;
    }

    /** Detaches from the job; nothing will cancel this continuation any more. */
    public void releaseClaimed() {
        JobNode node = cancelNode;
        if (node != null) node.notifyCompletion();
    }

    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** Cancels the continuation when its job starts cancelling. */
    static final class CancelNode extends JobNode {
        final PendingContinuation owner;

        CancelNode(PendingContinuation owner) { this.owner = owner; }

        @Override
        public boolean isCompleted() { return true; }

        @Override
        public void onCancelled(Throwable cause) { owner.cancel(cause); }
    }
}
