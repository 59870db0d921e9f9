/*
 * Holds one block of a semaphore's waiter cells in an atomic array sized by
 * SemaphoreSegments.segmentSize; cancelling a waiter overwrites its cell with the shared CANCELLED
 * marker.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

/** segmentSize cells of a semaphore's waiter queue. */
public final class SemaphoreSegment extends Segment {
    static final ResultHolder CANCELLED = new ResultHolder(15, "CANCELLED");
    public final AtomicReferenceArray<Object> cells = new AtomicReferenceArray<>(SemaphoreSegments.segmentSize);

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) { super(id, prev); }

    @Override
    public void onCancellation(int index, Throwable cause) {
        cells.set(index, CANCELLED);
    }
}
