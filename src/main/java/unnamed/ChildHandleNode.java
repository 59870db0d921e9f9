/*
 * Job node whose error hook cancels the job from getJob() and whose cancellation hook resumes the
 * delegate with that job; isCompleted always reports true.
 */
package unnamed;

public final class ChildHandleNode extends JobNode implements CompletionHandler {

    public final JobBase delegate;

    public ChildHandleNode(JobBase continuation) {
        this.delegate = continuation;
    }

    @Override
    public final boolean onError(Throwable error) {
        return getJob().cancel(error);
    }

    @Override
    public final boolean isCompleted() {
        return true;
    }

    @Override
    public final void onCancelled(Throwable error) {
        this.delegate.resume(getJob());
    }

}
