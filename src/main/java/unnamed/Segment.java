package unnamed;

/** One segment of a list of fixed-size cell arrays, ordered by id. */
public abstract class Segment {
    public final long id;
    public volatile Segment prev;
    public volatile Segment next;

    public Segment(long id, Segment prev) {
        this.id = id;
        this.prev = prev;
    }

    /** The waiter in cell index was cancelled. */
    public abstract void onCancellation(int index, Throwable cause);
}
