package unnamed;

/** A final state that failed with cause. */
public class FailedState {
    public final Throwable cause;

    public FailedState(Throwable cause, boolean handled) { this.cause = cause; }
}
