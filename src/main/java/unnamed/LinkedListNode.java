package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A node of a circular doubly linked list; a node is removed once its next is a RemovedMarker. */
public class LinkedListNode {
    public volatile Object _next = this;
    public volatile LinkedListNode _prev = this;
    public volatile Object _removedRef;
    public static final AtomicReferenceFieldUpdater nextUpdater = AtomicReferenceFieldUpdater.newUpdater(LinkedListNode.class, Object.class, "_next");
    public static final AtomicReferenceFieldUpdater removedRefUpdater = AtomicReferenceFieldUpdater.newUpdater(LinkedListNode.class, Object.class, "_removedRef");

    public final boolean isRemoved() { return _next instanceof RemovedMarker; }

    public final LinkedListNode nextNode() {
        Object next = _next;
        return next instanceof RemovedMarker ? ((RemovedMarker) next).ref : (LinkedListNode) next;
    }

    /** Links node in before this head. */
    public final void addLast(LinkedListNode node) {
        while (true) {
            correctPrev();
            LinkedListNode last = _prev;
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
            LinkedListNode p = _prev;
            while (p.isRemoved()) p = p._prev;
            Object pn = p._next;
            if (pn == this) { _prev = p; return; }
            if (pn instanceof RemovedMarker) continue;
            if (pn instanceof LinkedListNode && ((LinkedListNode) pn).isRemoved() && !nextUpdater.compareAndSet(p, pn, this)) continue;
            _prev = p;
            return;
        }
    }
}
