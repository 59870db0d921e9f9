/*
 * Implements a buffered coroutine channel. Each send claims the next index from sendersAndClosed
 * and finds its cell in segment index / SEGMENT_SIZE. There it hands the item to a parked
 * receiver, buffers it while fewer than capacity items are buffered, or suspends and queues its
 * cell in suspendedSenders. Receivers reach cells through findSegment and updateCell; taking a
 * buffered item frees a slot for the oldest suspended sender. close sets CLOSED_BIT and fails the
 * parked receivers; cancel also drops buffered items and fails suspended senders.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * A buffered channel whose cells lie in segments: senders and receivers claim indices 0, 1, 2...
 * and meet in the cell of that index. Cell changes are made under this channel's lock.
 */
public final class BufferChannel {
    /**
     * These updaters name the volatile fields below, so receiveSeg, sendersAndClosed and
     * receiversCount must keep those names.
     */
    public static final AtomicReferenceFieldUpdater receiveSegment = AtomicReferenceFieldUpdater.newUpdater(BufferChannel.class, Object.class, "receiveSeg");
    public static final AtomicLongFieldUpdater sendersState = AtomicLongFieldUpdater.newUpdater(BufferChannel.class, "sendersAndClosed");
    public static final AtomicLongFieldUpdater receivers = AtomicLongFieldUpdater.newUpdater(BufferChannel.class, "receiversCount");
    /**
     * Bit 62 of sendersAndClosed marks the channel closed, and the lower bits count send attempts.
     */
    static final long CLOSED_BIT = 1L << 62;

    public volatile Object receiveSeg;
    public volatile long sendersAndClosed;
    public volatile long receiversCount;
    private final int capacity;
    private ChannelSegment sendSeg;
    /**
     * Written once by close, under the lock and before CLOSED_BIT is set; the failure getters read
     * it without the lock.
     */
    private volatile Throwable closeCause;
    /**
     * Counts cells in the BUFFERED state: send and admitSender raise it, updateCell lowers it, and
     * cancel resets it.
     */
    private int buffered;
    /**
     * Each entry is {segment, cell index}. Entries whose sender was since resumed or cancelled
     * stay until admitSender polls past them.
     */
    private final ArrayDeque<Object[]> suspendedSenders = new ArrayDeque<>();
    /**
     * Becomes null at close, which tells invokeOnClose to run a new handler at once.
     */
    private List<Runnable> closeHandlers = new ArrayList<>();

    /** capacity as a flow gives it: -3 or -2 is the default buffer of 64. */
    public BufferChannel(int capacity) {
        // Any negative value becomes 64. With capacity 0, every send that finds no parked receiver
        // suspends.
        this.capacity = capacity < 0 ? 64 : capacity;
        sendSeg = new ChannelSegment(0, null, this);
        receiveSeg = sendSeg;
    }

    public boolean isClosed(long sendersWord, boolean forReceive) {
        if ((sendersWord & CLOSED_BIT) == 0) return false;
        // For receivers, closed means every sent item has been received. Example: with 3 sends and
        // 2 receives, a receiver still sees the channel open.
        return !forReceive || receiversCount >= (sendersWord & ~CLOSED_BIT);
    }

    public Throwable receiveFailure() { return closeCause; }

    public Throwable receiveException() {
        Throwable cause = closeCause;
        return cause != null ? cause : new NoSuchElementException("Channel was closed");
    }

    public long bufferEnd() {
        long end = receiversCount + capacity;
        // A sum past Long.MAX_VALUE wraps negative and is clamped.
        return end < 0 ? Long.MAX_VALUE : end;
    }

    /** The segment with this id, walking and growing forward from from; null if it lies behind from. */
    public synchronized ChannelSegment findSegment(long id, ChannelSegment from) {
        if (from.id > id) return null;
        ChannelSegment s = from;
        while (s.id < id) {
            if (s.next == null) s.next = new ChannelSegment(s.id + 1, s, this);
            s = (ChannelSegment) s.next;
        }
        // receiveSeg only moves forward, and close and cancel scan from it.
        if (((ChannelSegment) receiveSeg).id < s.id) receiveSeg = s;
        return s;
    }

    /**
     * A receiver's step on cell i of seg: the element if one is there, SUSPEND_NO_WAITER when none is
     * yet and no waiter is given, SUSPEND once waiter is stored, FAILED when no element will come.
     */
    public Object updateCell(ChannelSegment seg, int i, long index, Object waiter) {
        Runnable wake = null;
        Object result;
        synchronized (this) {
            Object s = seg.states[i];
            if (s == ChannelSymbols.BUFFERED) {
                // Taking a buffered item frees a slot, which admitSender may give to the oldest
                // sender still suspended.
                result = take(seg, i);
                buffered--;
                wake = admitSender();
            } else if (s instanceof PendingContinuation) {
                result = take(seg, i);
                PendingContinuation sender = (PendingContinuation) s;
                // The sender's item never counted as buffered, so buffered is left as it was.
                wake = () -> sender.resume(Unit.INSTANCE, null);
            } else if (s == null) {
                // Indices at or past the final send count can never get an element once closed, so
                // the cell is marked INTERRUPTED and the receive fails.
                if (isClosed(sendersAndClosed, false) && index >= (sendersAndClosed & ~CLOSED_BIT)) {
                    seg.states[i] = ChannelSymbols.INTERRUPTED;
                    result = ChannelSymbols.FAILED;
                } else if (waiter == null) {
                    result = ChannelSymbols.SUSPEND_NO_WAITER;
                } else {
                    seg.states[i] = waiter;
                    result = ChannelSymbols.SUSPEND;
                }
            } else {
                result = ChannelSymbols.FAILED;
            }
        }
        // Wake-ups run after the lock is released, so no continuation is resumed while this
        // channel is locked.
        if (wake != null) wake.run();
        return result;
    }

    private static Object take(ChannelSegment seg, int i) {
        Object e = seg.elements[i];
        seg.elements[i] = null;
        // DONE stops a later sender or receiver at this index from reusing the cell.
        seg.states[i] = ChannelSymbols.DONE;
        return e;
    }

    /** Moves the earliest suspended sender into the buffer when there is room, and returns its wake-up. */
    private Runnable admitSender() {
        while (buffered < capacity && !suspendedSenders.isEmpty()) {
            Object[] cell = suspendedSenders.poll();
            ChannelSegment seg = (ChannelSegment) cell[0];
            int i = (Integer) cell[1];
            // Skips entries whose cell no longer holds a sender, such as cells that cancelCell
            // marked INTERRUPTED.
            if (seg.states[i] instanceof PendingContinuation) {
                PendingContinuation sender = (PendingContinuation) seg.states[i];
                seg.states[i] = ChannelSymbols.BUFFERED;
                buffered++;
                return () -> sender.resume(Unit.INSTANCE, null);
            }
        }
        return null;
    }

    /** Sends item: hands it to a waiting receiver, buffers it, or suspends while the buffer is full. */
    public Object send(Continuation cont, Object item) {
        ChannelReceiver receiver = null;
        PendingContinuation pending = null;
        synchronized (this) {
            while (true) {
                long word = sendersAndClosed;
                if ((word & CLOSED_BIT) != 0) {
                    Throwable cause = closeCause;
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException("Channel was closed", cause);
                }
                // The index is claimed before the cell is examined, so a cell skipped below still
                // uses up an index.
                sendersAndClosed = word + 1;
                long id = word / ChannelSymbols.SEGMENT_SIZE;
                while (sendSeg.id < id) {
                    if (sendSeg.next == null) sendSeg.next = new ChannelSegment(sendSeg.id + 1, sendSeg, this);
                    sendSeg = (ChannelSegment) sendSeg.next;
                }
                ChannelSegment seg = sendSeg;
                int i = (int) (word % ChannelSymbols.SEGMENT_SIZE);
                Object s = seg.states[i];
                if (s instanceof ChannelReceiver) {
                    receiver = (ChannelReceiver) s;
                    seg.states[i] = ChannelSymbols.DONE;
                    break;
                }
                // A cell that is already DONE or INTERRUPTED is skipped, and the loop claims the
                // next index.
                if (s != null) continue;
                seg.elements[i] = item;
                // Below capacity the send finishes without suspending. At capacity the item stays
                // in elements next to the sender's continuation until a receiver or admitSender
                // takes it.
                if (buffered < capacity) {
                    seg.states[i] = ChannelSymbols.BUFFERED;
                    buffered++;
                    return Unit.INSTANCE;
                }
                pending = new PendingContinuation(1, ProfileUtils.intercepted(cont));
                seg.states[i] = pending;
                pending.onCancellation(seg, i);
                suspendedSenders.add(new Object[] {seg, i});
                break;
            }
        }
        if (receiver != null) {
            // The receiver is resumed outside the lock, with true and the item left in its state.
            deliver(receiver, item);
            return Unit.INSTANCE;
        }
        pending.initCancellability();
        return pending.getResult();
    }

    private static void deliver(ChannelReceiver receiver, Object item) {
        PendingContinuation waiting = receiver.continuation;
        receiver.state = item;
        receiver.continuation = null;
        waiting.resume(Boolean.TRUE, null);
    }

    synchronized void cancelCell(ChannelSegment seg, int i) {
        Object s = seg.states[i];
        // Only a cell that still holds a waiter is cleared; DONE and BUFFERED cells keep their
        // state.
        if (s instanceof ChannelReceiver || s instanceof PendingContinuation) {
            seg.states[i] = ChannelSymbols.INTERRUPTED;
            seg.elements[i] = null;
        }
    }

    public void invokeOnClose(Runnable handler) {
        synchronized (this) {
            if (closeHandlers != null) {
                // While the channel is open, handlers wait until close; afterwards they run at
                // once on the caller's thread.
                closeHandlers.add(handler);
                return;
            }
        }
        handler.run();
    }

    /** Closes for sending: elements sent before stay receivable; waiting receivers get false, or the cause. */
    public boolean close(Throwable cause) {
        List<ChannelReceiver> waiting = new ArrayList<>();
        List<Runnable> handlers;
        synchronized (this) {
            // A second close returns false and changes nothing, so the first cause is the one
            // kept.
            if ((sendersAndClosed & CLOSED_BIT) != 0) return false;
            closeCause = cause;
            sendersAndClosed |= CLOSED_BIT;
            // Only receivers parked at or after receiveSeg are found.
            for (ChannelSegment s = (ChannelSegment) receiveSeg; s != null; s = (ChannelSegment) s.next) {
                for (int i = 0; i < ChannelSymbols.SEGMENT_SIZE; i++) {
                    if (s.states[i] instanceof ChannelReceiver) {
                        waiting.add((ChannelReceiver) s.states[i]);
                        s.states[i] = ChannelSymbols.INTERRUPTED;
                    }
                }
            }
            handlers = closeHandlers;
            closeHandlers = null;
        }
        for (ChannelReceiver r : waiting) {
            PendingContinuation c = r.continuation;
            r.continuation = null;
            r.state = ChannelSymbols.CLOSED;
            // A close without a cause resumes receivers with false; a close with a cause resumes
            // them with that failure.
            c.resumeWith(cause == null ? Boolean.FALSE : ResultKt.createFailure(cause));
        }
        // The list was detached under the lock, so each handler runs exactly once and none can be
        // added afterwards.
        for (Runnable h : handlers) h.run();
        return true;
    }

    /** Closes with cause and drops what is buffered; suspended senders fail with cause. */
    public void cancel(CancellationException cause) {
        CancellationException c = cause != null ? cause : new CancellationException("Channel was cancelled");
        // If the channel was already closed, close returns false, but the buffered and suspended
        // cells are still cleared below.
        close(c);
        List<PendingContinuation> senders = new ArrayList<>();
        synchronized (this) {
            for (ChannelSegment s = (ChannelSegment) receiveSeg; s != null; s = (ChannelSegment) s.next) {
                for (int i = 0; i < ChannelSymbols.SEGMENT_SIZE; i++) {
                    Object st = s.states[i];
                    if (st instanceof PendingContinuation) senders.add((PendingContinuation) st);
                    if (st == ChannelSymbols.BUFFERED || st instanceof PendingContinuation) {
                        s.states[i] = ChannelSymbols.INTERRUPTED;
                        s.elements[i] = null;
                    }
                }
            }
            // Resets the count and the sender queue to match the cells just cleared.
            buffered = 0;
            suspendedSenders.clear();
        }
        for (PendingContinuation p : senders) p.resumeWith(ResultKt.createFailure(c));
    }
}
