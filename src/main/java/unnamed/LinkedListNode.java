package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A node of a circular doubly linked list; a node is removed once its next is a RemovedMarker. */
public class JobSupport {
    public volatile Object _next = this;
    public volatile JobSupport _prev = this;
    public volatile Object _removedRef;
    public static final AtomicReferenceFieldUpdater nextUpdater = AtomicReferenceFieldUpdater.newUpdater(JobSupport.class, Object.class, "_next");
    public static final AtomicReferenceFieldUpdater removedRefUpdater = AtomicReferenceFieldUpdater.newUpdater(JobSupport.class, Object.class, "_removedRef");

    public final boolean isRemoved() { return _next instanceof RemovedMarker; }

    public final JobSupport nextNode() {
        Object next = _next;
        return next instanceof RemovedMarker ? ((RemovedMarker) next).ref : (JobSupport) next;
    }

    /** Links node in before this head. */
    public final void addLast(JobSupport node) {
        while (true) {
            correctPrev();
            JobSupport last = _prev;
            node._prev = last;
            node._next = this;
            if (nextUpdater.compareAndSet(last, this, node)) {
                _prev = node;
                return;
            }
        }
    }

    /** Unlinks the removed nodes before this one and points prev at the live predecessor. */
    public final void correctPrev() {
        while (true) {
            JobSupport p = _prev;
            while (p.isRemoved()) p = p._prev;
            Object pn = p._next;
            if (pn == this) { _prev = p; return; }
            if (pn instanceof RemovedMarker) continue;
            if (pn instanceof JobSupport && ((JobSupport) pn).isRemoved() && !nextUpdater.compareAndSet(p, pn, this)) continue;
            _prev = p;
            return;
        }
    }
}
