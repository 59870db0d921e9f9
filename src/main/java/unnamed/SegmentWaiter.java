package unnamed;

/** A waiter stored in a segment cell; it is told the segment and cell it waits in. */
public interface SegmentWaiter {
    void onCancellation(Segment segment, int index);
}
