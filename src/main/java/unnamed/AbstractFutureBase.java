/*
 * Implements a one-shot future with compare-and-set instead of locks. complete wins a single CAS
 * on value, takes the whole waiter stack by swapping in TOMBSTONE, unparks each thread, then calls
 * cancelTask. await pushes a Node, parks until value is non-null, then turns the stored state into
 * a return value or an exception.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.LockSupport;

/**
 * A settable future. value is null until done, then the result (NULL for null), a FailedState or a
 * CancelFlag. Waiting threads queue as Nodes; completion swaps in Node.TOMBSTONE and wakes them.
 */
public abstract class AbstractFutureBase implements Future {
    /**
     * A private sentinel that stands for a null result, because a null value means not yet done.
     */
    private static final Object NULL = new ResultHolder(15, "NULL");
    /**
     * The updaters find their fields by name, so renaming thread, next, waiters, listeners or
     * value makes this class fail to load.
     */
    static final QueueUpdaters HELPER = new QueueUpdaters(
            AtomicReferenceFieldUpdater.newUpdater(Node.class, Thread.class, "thread"),
            AtomicReferenceFieldUpdater.newUpdater(Node.class, Node.class, "next"),
            AtomicReferenceFieldUpdater.newUpdater(AbstractFutureBase.class, Node.class, "waiters"),
            AtomicReferenceFieldUpdater.newUpdater(AbstractFutureBase.class, Marker.class, "listeners"),
            AtomicReferenceFieldUpdater.newUpdater(AbstractFutureBase.class, Object.class, "value"));

    public volatile Object value;
    public volatile Node waiters;
    public volatile Marker listeners;

    /** Runs once the future is done, whichever way. */
    public abstract void cancelTask();

    /**
     * Returns false if the future is already done in any way; the first completion wins.
     */
    public boolean set(Object v) { return complete(v == null ? NULL : v); }

    public boolean setException(Throwable t) { return complete(new FailedState(t, false)); }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) { return complete(new CancelFlag(mayInterruptIfRunning)); }

    @Override
    public boolean isCancelled() { return value instanceof CancelFlag; }

    @Override
    public boolean isDone() { return value != null; }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        try {
            // -1 selects the untimed path in await, where no TimeoutException can arise, so it is
            // wrapped instead of declared.
            return await(-1);
        } catch (TimeoutException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return await(unit.toNanos(timeout));
    }

    private boolean complete(Object v) {
        // Only the thread whose CAS moves value off null goes on; later calls return false and
        // change nothing.
        if (!HELPER.casValue(this, null, v)) return false;
        Node head;
        do {
            head = waiters;
        } while (!HELPER.casWaiters(this, head, Node.TOMBSTONE));
        for (Node n = head; n != null; n = n.next) {
            Thread t = n.thread;
            // A null thread is a waiter that has already left await through its finally block.
            if (t != null) LockSupport.unpark(t);
        }
        HELPER.casListeners(this, listeners);
        // cancelTask runs once, on the winning completion, after the waiters are woken.
        cancelTask();
        return true;
    }

    private Object await(long nanos) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + nanos;
        if (value == null) {
            Node node = new Node();
            Node head;
            do {
                head = waiters;
                // Completion has already drained the stack, so the node is not pushed and the
                // value check below ends the wait.
                if (head == Node.TOMBSTONE) break;
                HELPER.putNext(node, head);
            } while (!HELPER.casWaiters(this, head, node));
            // The thread is published after the push. If complete drained before this line and
            // skipped the node, value is already set, so the loop below never parks.
            HELPER.putThread(node, Thread.currentThread());
            try {
                // park may return spuriously, so value is checked again each time;
                // Thread.interrupted also clears the flag before the exception is thrown.
                while (value == null) {
                    if (Thread.interrupted()) throw new InterruptedException();
                    if (nanos < 0) {
                        LockSupport.park(this);
                    } else {
                        long left = deadline - System.nanoTime();
                        // Example: get(5, MILLISECONDS) gives nanos 5000000; once nanoTime passes
                        // the deadline, left is 0 or less and the wait fails.
                        if (left <= 0) throw new TimeoutException("Waited " + nanos + " ns for " + this);
                        LockSupport.parkNanos(this, left);
                    }
                }
            } finally {
                // Clearing the thread lets complete skip a waiter that has given up; its node
                // stays in the stack until completion takes it.
                HELPER.putThread(node, null);
            }
        }
        Object v = value;
        if (v instanceof CancelFlag) throw new CancellationException("Task was cancelled.");
        if (v instanceof FailedState) throw new ExecutionException(((FailedState) v).cause);
        // NULL turns back into the null that was passed to set.
        return v == NULL ? null : v;
    }
}
