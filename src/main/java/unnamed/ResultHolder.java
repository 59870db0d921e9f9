package unnamed;

/**
 * Kind 15: a named marker, printed as &lt;NAME&gt;. Kind 4: completes a DelegatingScheduledFuture when run
 * (set to null), or with a failure through setException.
 */
public final class ResultHolder implements Runnable {
    public final int kind;
    public final Object value;

    public ResultHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() { ((AbstractFutureBase) value).set(null); }

    public void setException(Throwable t) { ((AbstractFutureBase) value).setException(t); }

    @Override
    public String toString() { return kind == 15 ? "<" + value + ">" : "ResultHolder[" + value + "]"; }
}
