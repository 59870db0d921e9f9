package unnamed;

import static org.junit.Assert.*;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.junit.Test;

/** ArrayMap, the overflow-map EntryIterator and ListenableLinkedMap with its live iterators. */
public class FCollectionsTest {
  @Test
  public void arrayMapKeepsEntriesAcrossGrowthAndRemoval() {
    ArrayMap map = new ArrayMap();
    for (int i = 0; i < 9; i++) map.put("k" + i, i);
    assertEquals(12, map.mHashes.length);
    map.put(null, "n");
    map.put("Aa", 1);
    map.put("BB", 2); // same hash as "Aa"
    assertEquals(1, map.get("Aa"));
    assertEquals(2, map.get("BB"));
    assertEquals("n", map.get(null));
    assertEquals(7, map.put("k7", 70));
    assertEquals(-1, map.getOrDefault("zz", -1));
    assertEquals(1, map.putIfAbsent("Aa", 5));
    assertEquals(1, map.remove("Aa"));
    assertFalse(map.containsKey("Aa"));
    assertEquals(2, map.get("BB"));
    assertFalse(map.remove("BB", 3));
    assertTrue(map.remove("BB", 2));

    HashMap<Object, Object> same = new HashMap<>();
    for (int i = 0; i < 9; i++) same.put("k" + i, i == 7 ? 70 : i);
    same.put(null, "n");
    assertTrue(map.equals(same));
    same.put(null, "m");
    assertFalse(map.equals(same));

    ArrayMap self = new ArrayMap();
    self.put("me", self);
    assertEquals("{me=(this Map)}", self.toString());
    while (map.size() > 0) map.removeAt(0);
    assertTrue(map.isEmpty());
    assertEquals("{}", map.toString());
  }

  @Test
  public void arrayMapArraysOfFourAndEightAreReused() {
    ArrayMap.mBaseCache = null;
    ArrayMap.mBaseCacheSize = 0;
    ArrayMap a = new ArrayMap();
    for (int i = 0; i < 4; i++) a.put(i, i);
    int[] hashes = a.mHashes;
    a.put(4, 4); // grows to 8; the arrays of 4 go to the cache
    ArrayMap b = new ArrayMap();
    b.put("x", 1);
    assertSame(hashes, b.mHashes);
  }

  @Test
  public void arrayMapWithCapacityTakesEntries() {
    ArrayMap map = new ArrayMap(5);
    assertEquals(5, map.mHashes.length);
    map.put("a", 1);
    map.put("b", 2);
    assertEquals(2, map.get("b"));
    assertEquals(0, new ArrayMap(0).size());
  }

  static EntryOwner owner(int listed, int overflow) {
    EntryOwner owner = new EntryOwner();
    for (int i = 0; i < listed; i++) owner.entries.add(new SimpleEntry<>(i, "v" + i));
    for (int i = listed; i < listed + overflow; i++) owner.overflowEntries.put(i, "v" + i);
    return owner;
  }

  @Test
  public void entryIteratorWalksListThenOverflowAndRemoves() {
    EntryOwner owner = owner(3, 2);
    EntryIterator it = new EntryIterator(owner);
    try {
      it.remove();
      fail();
    } catch (IllegalStateException e) {
      assertEquals("remove() was called before next()", e.getMessage());
    }
    assertEquals(0, ((Map.Entry) it.next()).getKey());
    assertEquals(1, ((Map.Entry) it.next()).getKey());
    it.remove();
    assertEquals(2, ((Map.Entry) it.next()).getKey());
    // the smallest overflow entry moved up into the list, after 2
    assertEquals(3, ((Map.Entry) it.next()).getKey());
    assertEquals(4, ((Map.Entry) it.next()).getKey());
    it.remove();
    assertFalse(it.hasNext());
    assertTrue(owner.overflowEntries.isEmpty());
    assertEquals(3, owner.entries.size());

    owner.frozen = true;
    EntryIterator frozen = new EntryIterator(owner);
    frozen.next();
    try {
      frozen.remove();
      fail();
    } catch (UnsupportedOperationException expected) {
    }
  }

  static ListenableLinkedMap linked(String... keys) {
    ListenableLinkedMap map = new ListenableLinkedMap();
    for (String k : keys) {
      ListNode node = new ListNode(k, k.toLowerCase());
      node.prev = map.tail;
      if (map.tail == null) map.head = node;
      else map.tail.next = node;
      map.tail = node;
      map.size++;
    }
    return map;
  }

  @Test
  public void linkedMapIteratorsSurviveRemovals() {
    ListenableLinkedMap map = linked("A", "B", "C");
    Iterator it = map.iterator();
    assertEquals("A", ((ListNode) it.next()).key);
    assertEquals("b", map.remove("B"));
    assertEquals("C", ((ListNode) it.next()).key);
    assertFalse(it.hasNext());

    Iterator second = map.iterator();
    second.next();
    map.remove("C");
    assertFalse(second.hasNext());
    assertNull(map.remove("C"));
    assertEquals(1, map.size);
    assertSame(map.head, map.tail);

    assertEquals(linked("X", "Y"), linked("X", "Y"));
    assertNotEquals(linked("X", "Y"), linked("Y", "X"));
    assertEquals("[X=x, Y=y]", linked("X", "Y").toString());
  }
}
