/*
 * Iterator-style receiver over a segmented BufferChannel. hasNext claims the next receive index
 * from the channel's shared receivers counter and maps it to a segment and cell. It then tries to
 * take that cell with updateCell, retrying with a fresh index whenever the cell fails. A taken
 * element is cached in state. A closed channel makes hasNext resolve to false, or throw the
 * channel's receive failure. When no element is ready, it parks a cancellable continuation in
 * continuation and registers itself as the cell's waiter. onCancellation forwards cell
 * cancellation to that continuation.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.coroutines.Continuation;

public final class ChannelReceiver implements SegmentWaiter {
    /**
     * Set only while a suspended hasNext waits for an element. It is set back to null once an
     * element or a close resolves the wait.
     */
    public PendingContinuation continuation;
    public final BufferChannel channel;
    /**
     * NO_RESULT or CLOSED means nothing is cached. Any other value is the element taken by the
     * last hasNext. While an element is cached, hasNext returns true without claiming a new index.
     */
    public Object state;

    public ChannelReceiver(BufferChannel channel) {
        this.channel = channel;
        state = ChannelSymbols.NO_RESULT;
    }

    @Override
    public final void onCancellation(Segment segment, int index) {
        // When no continuation is parked, the cancellation is ignored.
        PendingContinuation continuation = this.continuation;
        if (continuation != null) {
            continuation.onCancellation(segment, index);
        }
    }

    // resolves to true when an element was received, false when the channel is closed
    public final Object hasNext(Continuation frame) {
        try {
            Object state = this.state;
            ResultHolder noResult = ChannelSymbols.NO_RESULT;
            boolean received = true;
            // Only this branch claims an index. If an element is already cached, received stays
            // true and is returned at once.
            if (state == noResult || state == ChannelSymbols.CLOSED) {
                AtomicReferenceFieldUpdater segmentUpdater = BufferChannel.receiveSegment;
                BufferChannel channel = this.channel;
                ChannelSegment segment = (ChannelSegment) segmentUpdater.get(channel);
                while (true) {
                    // The closed check runs before every claim, so a close stops the retry loop. A
                    // null failure cause ends it with false.
                    if (channel.isClosed(BufferChannel.sendersState.get(channel), true)) {
                        this.state = ChannelSymbols.CLOSED;
                        Throwable cause = channel.receiveFailure();
                        if (cause != null) {
                            int mode = StackRecovery.mode;
                            throw cause;
                        }
                        received = false;
                        break;
                    }
                    // Each call reserves a unique receive index. An attempt that later fails still
                    // uses up its index, and the next pass claims a new one.
                    long index = BufferChannel.receivers.getAndIncrement(channel);
                    long segmentSize = ChannelSymbols.SEGMENT_SIZE;
                    // With a segment size of 32, index 70 maps to segment 2, cell 6.
                    long segmentId = index / segmentSize;
                    int cell = (int) (index % segmentSize);
                    ChannelSegment current;
                    if (segment.id != segmentId) {
                        current = channel.findSegment(segmentId, segment);
                        if (current == null) {
                            // When findSegment yields null, the loop restarts. It rechecks for
                            // close and claims a fresh index.
                            continue;
                        }
                    } else {
                        current = segment;
                    }
                    // The first attempt passes no waiter, so the cell can be taken but this
                    // receiver is not registered.
                    Object result = channel.updateCell(current, cell, index, null);
                    ResultHolder suspend = ChannelSymbols.SUSPEND;
                    if (result != suspend) {
                        ResultHolder failed = ChannelSymbols.FAILED;
                        if (result == failed) {
                            // A failed cell is cleaned only when its index lies below bufferEnd().
                            // The search then resumes from this segment with a new index.
                            if (index < channel.bufferEnd()) {
                                current.clean();
                            }
                            segment = current;
                            continue;
                        }
                        if (result == ChannelSymbols.SUSPEND_NO_WAITER) {
                            // no element yet: suspend until one arrives or the channel closes
                            PendingContinuation pending = CoroutineHelpers.cancellableContinuation(ProfileUtils.intercepted(frame));
                            resumed:
                            {
                                try {
                                    // The continuation is stored before the second updateCell,
                                    // which passes this receiver as the waiter. A sender that
                                    // finds the waiter can then reach the continuation through it.
                                    this.continuation = pending;
                                    Object retried = channel.updateCell(current, cell, index, this);
                                    if (retried == suspend) {
                                        // The waiter is installed. The segment and cell go to the
                                        // pending continuation, and the later getResult returns
                                        // its outcome.
                                        onCancellation(current, cell);
                                    } else {
                                        if (retried == failed) {
                                            if (index < channel.bufferEnd()) {
                                                current.clean();
                                            }
                                            // This retry loop mirrors the outer one, but passes
                                            // this receiver as the waiter on every attempt.
                                            ChannelSegment next = (ChannelSegment) BufferChannel.receiveSegment.get(channel);
                                            while (true) {
                                                if (channel.isClosed(BufferChannel.sendersState.get(channel), true)) {
                                                    PendingContinuation waiting = this.continuation;
                                                    waiting.getClass();
                                                    this.continuation = null;
                                                    this.state = ChannelSymbols.CLOSED;
                                                    Throwable cause = channel.receiveFailure();
                                                    if (cause == null) {
                                                        // Closing while waiting resumes the continuation
                                                        // with false or with the failure. break resumed
                                                        // skips the resume with TRUE below.
                                                        waiting.resumeWith(Boolean.FALSE);
                                                        break resumed;
                                                    }
                                                    waiting.resumeWith(kotlin.ResultKt.createFailure(cause));
                                                    break resumed;
                                                }
                                                long nextIndex = BufferChannel.receivers.getAndIncrement(channel);
                                                long size = ChannelSymbols.SEGMENT_SIZE;
                                                long nextId = nextIndex / size;
                                                int nextCell = (int) (nextIndex % size);
                                                ChannelSegment candidate;
                                                if (next.id != nextId) {
                                                    candidate = channel.findSegment(nextId, next);
                                                    if (candidate == null) {
                                                        continue;
                                                    }
                                                } else {
                                                    candidate = next;
                                                }
                                                Object outcome = channel.updateCell(candidate, nextCell, nextIndex, this);
                                                if (outcome == ChannelSymbols.SUSPEND) {
                                                    onCancellation(candidate, nextCell);
                                                    break resumed;
                                                }
                                                if (outcome == ChannelSymbols.FAILED) {
                                                    if (nextIndex < channel.bufferEnd()) {
                                                        candidate.clean();
                                                    }
                                                    next = candidate;
                                                    continue;
                                                }
                                                if (outcome == ChannelSymbols.SUSPEND_NO_WAITER) {
                                                    // A waiter was supplied, so updateCell giving
                                                    // SUSPEND_NO_WAITER here is treated as impossible.
                                                    throw new IllegalStateException("unexpected");
                                                }
                                                // The element is cached, and the continuation is
                                                // cleared before the shared resume(TRUE) after the
                                                // loop.
                                                candidate.clean();
                                                this.state = outcome;
                                                this.continuation = null;
                                                break;
                                            }
                                        } else {
                                            current.clean();
                                            this.state = retried;
                                            this.continuation = null;
                                        }
                                        // Both success paths reach this line: the direct retry and
                                        // the retry loop.
                                        pending.resume(Boolean.TRUE, null);
                                    }
                                } catch (Throwable e) {
                                    // Any throw while setting up the wait releases the claimed
                                    // continuation before propagating.
                                    pending.releaseClaimed();
                                    throw e;
                                }
                            }
                            // Returns the continuation's completed value, or its suspension marker
                            // if it has not yet resumed.
                            return pending.getResult();
                        }
                        // The element was taken without waiting. The cell is cleaned, the element
                        // cached, and true returned.
                        current.clean();
                        this.state = result;
                        break;
                    }
                    // Reached when updateCell without a waiter returns SUSPEND, a result this path
                    // does not expect.
                    Check.fail("unreachable");
                    return null;
                }
            }
            return received;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
