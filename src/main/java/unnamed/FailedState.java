package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** A final state that failed with cause; handled records that someone took care of the failure. */
public class FailedState {
    public final Throwable cause;
    private volatile int _handled;
    private static final AtomicIntegerFieldUpdater<FailedState> HANDLED = AtomicIntegerFieldUpdater.newUpdater(FailedState.class, "_handled");

    public FailedState(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled = handled ? 1 : 0;
    }

    public final boolean isHandled() { return _handled != 0; }

    public final boolean makeHandled() { return HANDLED.compareAndSet(this, 0, 1); }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + cause + "]"; }
}
