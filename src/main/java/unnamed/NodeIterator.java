/*
 * Walks a chain of ListNode from current up to and including last. It follows next when direction
 * is 0 and prev otherwise. As a removal listener it repairs both cursors when a node they point at
 * is unlinked, so iteration can carry on.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends NodeRemovalListener implements Iterator {
    public final int direction;
    public ListNode last;
    public ListNode current;

    public NodeIterator(ListNode current, ListNode last, int direction) {this.direction = direction; this.last = last; this.current = current;}

    @Override
    public final void onNodeRemoved(ListNode n) {
        // When the one remaining node is removed, both cursors are cleared and iteration ends.
        if (last == n && n == current) {
            current = null;
            last = null;
        }

        if (last == n) {
            // Moves last one node back, against the direction of iteration, so the end bound stays
            // inside the remaining range.
            last = direction == 0 ? last.prev : last.next;
        }

        if (current == n) {
            current = current == last || last == null ? null : step(current);
        }
    }

    public final ListNode step(ListNode node) {
        return direction == 0 ? node.next : node.prev;
    }

    @Override
    public final boolean hasNext() {
        return current != null;
    }

    @Override
    public final Object next() {
        ListNode current = this.current;
        // After last has been returned, current becomes null and hasNext turns false.
        this.current = current == last || last == null ? null : step(current);
        return current;
    }
}
