/*
 * Keeps key/value nodes in a doubly linked list between head and tail. Lookups and removals scan
 * the list from the head. Every iterator it hands out is registered as a removal listener, so live
 * iterators are notified before a node is unlinked. equals, hashCode and toString all walk the
 * entries through that same iterator.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ListenableLinkedMap implements Iterable {
	/**
	 * Holds its iterators as weak keys, so an iterator that is no longer referenced drops out
	 * without being removed explicitly. The stored false value is never read.
	 */
	public final WeakHashMap listeners =
	new WeakHashMap();

	/**
	 * Counts the linked nodes; remove decrements it, and equals compares it first.
	 */
	public int size = 0;

	public ListNode head,
	tail;

	/**
	 * Returns the first node whose key equals the argument, or null once the walk passes the tail.
	 */
	public ListNode findNode(final Object key) {
		ListNode node = head;

		while (node != null) {
			if (node.key.equals(key)) {
				break;
			}

			node = node.next;
		}

		return node;
	}

	/**
	 * Returns the removed node's value. It returns null when the key is absent, which looks the
	 * same as a stored null value.
	 */
	public Object remove(final Object key) {
		final ListNode node = findNode(key);
		if (node == null) {
			return null;
		}

		--size;

		final WeakHashMap currentListeners = listeners;

		// Live iterators are told about the removal before the node is unlinked.
		if (!currentListeners.isEmpty()) {
			// Listeners still see the node with its prev and next links intact.
			for (final NodeRemovalListener listener : (Set<NodeRemovalListener>) currentListeners.keySet()) {
				listener.onNodeRemoved(node);
			}
		}

		// Each neighbour is relinked, or head or tail moves when the node sat at an end. Removing
		// the only node leaves both head and tail null.
		final ListNode prev = node.prev, next = node.next;

		if (prev != null) {
			prev.next = next;
		} else {
			head = next;
		}

		if (node.next != null) {
			next.prev = prev;
		} else {
			tail = prev;
		}

		// Clearing the links stops the detached node from still pointing into the list.
		node.next = null;
		node.prev = null;

		return node.value;
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof ListenableLinkedMap)) {
			return false;
		}

		NodeIterator iterator, otherIterator;

		// Maps of different sizes fail at once, before any iterator is created or registered.
		if (size != ((ListenableLinkedMap) o).size) {
			return false;
		}

		iterator = (NodeIterator) iterator();
		otherIterator = (NodeIterator) ((ListenableLinkedMap) o).iterator();

		while (iterator.hasNext() && otherIterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final Object otherEntry = otherIterator.next();

			if (!(entry == null && otherEntry == null)) {
				if (entry == null || !entry.equals(otherEntry)) {
					return false;
				}
			}
		}

		// Returns true only if both walks ran out at the same time after every pair matched.
		return !(iterator.hasNext()) && !otherIterator.hasNext();
	}

	@Override
	public final int hashCode() {
		// Sums the hashes of the entries, so int overflow simply wraps around.
		int hash = 0;

		final Iterator iterator = iterator();
		while (iterator.hasNext()) {
			hash += ((Map.Entry) iterator.next()).hashCode();
		}

		return hash;
	}

	@Override
	public final Iterator iterator() {
		// The new iterator starts from the current head and tail at position 0.
		final NodeIterator iterator = new NodeIterator(head, tail, 0);

		// Registration happens on every call, including the internal ones from equals, hashCode
		// and toString.
		listeners.put(iterator, false);

		return iterator;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append('[');

		final Iterator iterator = iterator();

		while (iterator.hasNext()) {
			sb.append(((Map.Entry) iterator.next()).toString());

			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}

		return sb.append(']').toString();
	}
}
