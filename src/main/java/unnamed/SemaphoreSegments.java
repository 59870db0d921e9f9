package unnamed;

/** Cell count and factory of a semaphore's segments. */
public final class SemaphoreSegments {
    public static final int segmentSize = Integer.getInteger("kotlinx.coroutines.semaphore.segmentSize", 16);

    private SemaphoreSegments() {}

    public static SemaphoreSegment createSegment(long id, SemaphoreSegment prev) { return new SemaphoreSegment(id, prev, 0); }
}
