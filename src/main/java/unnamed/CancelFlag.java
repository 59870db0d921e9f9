package unnamed;

/** The value of a cancelled future: whether the running task may be interrupted. */
public final class CancelFlag {
    public final boolean mayInterrupt;

    public CancelFlag(boolean mayInterrupt) { this.mayInterrupt = mayInterrupt; }
}
