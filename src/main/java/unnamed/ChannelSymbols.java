/*
 * Marker objects shared by the buffered channel's cells and results, each a separate ResultHolder
 * of kind 15 that carries its own name, plus the size of one segment.
 */
package unnamed;

/** Markers of the buffered channel's cells and results. */
public final class ChannelSymbols {
    /**
     * ChannelSegment sizes both its states and elements arrays with this count.
     */
    public static final int SEGMENT_SIZE = 32;
    public static final ResultHolder NO_RESULT = new ResultHolder(15, "NO_RECEIVE_RESULT");
    public static final ResultHolder CLOSED = new ResultHolder(15, "CLOSED");
    public static final ResultHolder SUSPEND = new ResultHolder(15, "SUSPEND");
    public static final ResultHolder SUSPEND_NO_WAITER = new ResultHolder(15, "SUSPEND_NO_WAITER");
    public static final ResultHolder FAILED = new ResultHolder(15, "FAILED");
    static final ResultHolder BUFFERED = new ResultHolder(15, "BUFFERED");
    static final ResultHolder DONE = new ResultHolder(15, "DONE_RCV");
    static final ResultHolder INTERRUPTED = new ResultHolder(15, "INTERRUPTED");

    private ChannelSymbols() {}
}
