/*
 * Wraps a ScheduledFuture returned by the executor for a task that holds this object, and forwards
 * delay and ordering queries to it. Cancelling this future cancels that scheduled one.
 */
package unnamed;

import java.util.concurrent.Delayed;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DelegatingScheduledFuture extends AbstractFutureBase implements ScheduledFuture {
    public final ScheduledFuture future;

    public DelegatingScheduledFuture(ScheduledExecutor executor) {
        this.future = executor.schedule(new ResultHolder(4, this));
    }

    @Override
    public final void cancelTask() {
        Future future = this.future;
        Object value = this.value;
        // Interrupts only if the stored value is a CancelFlag with mayInterrupt set; any other
        // value, null included, cancels without interrupting.
        future.cancel(value instanceof CancelFlag && ((CancelFlag) value).mayInterrupt);
    }

    @Override
    public final int compareTo(Object obj) {
        Delayed delayed = (Delayed) obj;
        return this.future.compareTo(delayed);
    }

    @Override
    public final long getDelay(TimeUnit timeUnit) {
        return this.future.getDelay(timeUnit);
    }
}
