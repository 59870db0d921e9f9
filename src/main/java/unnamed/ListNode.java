/*
 * Holds one fixed key and value plus public prev and next links, so list code can splice the node
 * in and out while the pair itself never changes.
 */
package unnamed;

import java.util.Map;

/** A map entry linked to its neighbours in insertion order; its value cannot be replaced through setValue. */
public final class ListNode implements Map.Entry {
  public final Object key;
  public final Object value;
  public ListNode next;
  public ListNode prev;

  public ListNode(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public Object getKey() {
    return key;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public Object setValue(Object value) {
    throw new UnsupportedOperationException("An entry modification is not supported");
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    // Only another ListNode can be equal, never some other Map.Entry. Both key and value must be
    // non-null, because equals and hashCode call methods on them.
    if (!(o instanceof ListNode)) return false;
    ListNode n = (ListNode) o;
    return key.equals(n.key) && value.equals(n.value);
  }

  @Override
  public int hashCode() {
    // XOR of the two hashes. A key and value with equal hashes give 0, so "a"="a" hashes to 0.
    return key.hashCode() ^ value.hashCode();
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
