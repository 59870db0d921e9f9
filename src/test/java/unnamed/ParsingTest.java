/*
 * Robolectric tests of small parsing, checking and value helpers and of three collection classes.
 * LongParser must accept the full signed Long range and return null otherwise, and the sidecar
 * version is read from the static SidecarProvider.apiVersion. The index checks must throw with
 * fixed messages. ArrayMap is tested for collisions, growth, equality and its static array cache,
 * EntryIterator for walking a list and then an overflow map, and ListenableLinkedMap for iterators
 * that outlive removals. Tests that read statics (SidecarProvider fields, ArrayMap's cache) set
 * them first.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.SharedUtils.*;

import android.content.Context;
import androidx.window.sidecar.SidecarProvider;
import java.util.AbstractMap.SimpleEntry;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parsers, the index and argument checks, the small value helpers and the collections. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
  @Test
  public void parseLongCoversTheWholeRangeAndRejectsTheRest() {
    assertEquals(Long.valueOf(Long.MIN_VALUE), LongParser.parseLong("-9223372036854775808"));
    assertEquals(Long.valueOf(Long.MAX_VALUE), LongParser.parseLong("+9223372036854775807"));
    // Overflowing by one, a bare sign, an empty string, a trailing letter and twenty digits each
    // return null rather than throwing.
    for (String bad : new String[] {"9223372036854775808", "+", "", "1a", "99999999999999999999"}) {
      assertNull(bad, LongParser.parseLong(bad));
    }
  }

  @Test
  public void sidecarVersionComesFromTheDevice() {
    SidecarProvider.apiVersion = "1.2.3-beta";
    // "1.2.3-beta" yields patch 3 and the text after the hyphen as its description; a two-part
    // version, an empty string and null each yield null.
    VersionInfo version = SidecarSupport.getSidecarVersion();
    assertEquals(3, version.patch);
    assertEquals("beta", version.description);
    SidecarProvider.apiVersion = "1.2";
    assertNull(SidecarSupport.getSidecarVersion());
    SidecarProvider.apiVersion = "";
    assertNull(SidecarSupport.getSidecarVersion());
    SidecarProvider.apiVersion = null; // the device has no sidecar
    assertNull(SidecarSupport.getSidecarVersion());

    Context context = RuntimeEnvironment.getApplication();
    SidecarProvider.impl = token -> {};
    // The provider's interface is returned as is and is given the application context; a null
    // context throws NullPointerException.
    assertSame(SidecarProvider.impl, SidecarSupport.getSidecarInterface(context));
    assertSame(context.getApplicationContext(), SidecarProvider.lastContext);
    assertThrows(NullPointerException.class, () -> SidecarSupport.getSidecarInterface(null));
  }

  /**
   * Runs r, asserts that it throws the given type, and returns the message so it can be compared
   * as text.
   */
  static String message(org.junit.function.ThrowingRunnable r, Class<? extends RuntimeException> type) {
    return assertThrows(type, r).getMessage();
  }

  static String message(org.junit.function.ThrowingRunnable r) {
    return message(r, IndexOutOfBoundsException.class);
  }

  @Test
  public void indexChecksReportTheFirstProblem() {
    // Each case breaks exactly one rule, which pins the message for an end before the start, a
    // negative start and an end past the size.
    assertEquals("end index (1) must not be less than start index (2)", message(() -> checkPositionIndexes(2, 1, 5)));
    assertEquals("start index (-1) must not be negative", message(() -> checkPositionIndexes(-1, 1, 5)));
    assertEquals("end index (6) must not be greater than size (5)", message(() -> checkPositionIndexes(0, 6, 5)));
    assertEquals("index (-1) must not be negative", message(() -> checkElementIndex(-1, 5)));
    // A negative size is an argument error rather than an index error.
    assertEquals("negative size: -1", message(() -> checkElementIndex(0, -1), IllegalArgumentException.class));
    assertEquals("toIndex (6) is greater than size (5).", message(() -> checkFromToIndex(6, 5)));
    // A toIndex equal to the size is accepted.
    checkFromToIndex(5, 5);
    assertEquals("Invalid input received", message(() -> ProfileUtils.interleave("abc", "d"), IllegalArgumentException.class));
    // interleave alternates characters starting from the first string, so "ace" and "bd" give
    // "abcde"; "abc" and "d" differ in length by two and are refused.
    assertEquals("abcde", ProfileUtils.interleave("ace", "bd"));
  }

  @Test
  public void valueHelpers() {
    assertEquals(new Label("a"), new Label("a"));
    assertNotEquals(new Label(null), new Label("b"));
    assertEquals(new CompositeKey(null, null, "p"), new CompositeKey(null, null, "p"));
    assertNotEquals(new CompositeKey(null, null, "p"), new CompositeKey(null, null, "q"));

    byte[] stored = {1, 2};
    PreferenceKey key = new PreferenceKey("k");
    // getOrDefault returns a copy of a stored byte array, equal in content but not the same
    // object, and returns the default when the stored value is null.
    byte[] copy = (byte[]) getOrDefault(new ValueBundle(Collections.singletonMap(key, stored)), key, null);
    assertArrayEquals(stored, copy);
    assertNotSame(stored, copy);
    assertEquals("d", getOrDefault(new ValueBundle(Collections.singletonMap(key, null)), key, "d"));
    // toLongArray widens an int[], returns a long[] as the same object, and returns null for any
    // other type.
    assertArrayEquals(new long[] {1, 2}, toLongArray(new int[] {1, 2}));
    long[] longs = {3};
    assertSame(longs, toLongArray(longs));
    assertNull(toLongArray("x"));
  }

  @Test
  public void arrayMapKeepsEntriesAcrossGrowthAndRemoval() {
    ArrayMap map = new ArrayMap();
    for (int i = 0; i < 9; i++) map.put("k" + i, i);
    // After nine entries the hash array has room for 12.
    assertEquals(12, map.mHashes.length);
    map.put(null, "n");
    map.put("Aa", 1);
    // "Aa" and "BB" share a String hash code, so both entries live side by side and are told apart
    // by equals.
    map.put("BB", 2); // same hash as "Aa"
    assertEquals(1, map.get("Aa"));
    assertEquals(2, map.get("BB"));
    assertEquals("n", map.get(null));
    // put returns the old value, 7, and putIfAbsent returns the existing 1 and keeps it.
    assertEquals(7, map.put("k7", 70));
    assertEquals(1, map.putIfAbsent("Aa", 5));
    assertEquals(1, map.remove("Aa"));
    assertEquals(2, map.get("BB"));
    // The two-argument remove takes the entry out only when the value matches.
    assertFalse(map.remove("BB", 3));
    assertTrue(map.remove("BB", 2));

    HashMap<Object, Object> same = new HashMap<>();
    for (int i = 0; i < 9; i++) same.put("k" + i, i == 7 ? 70 : i);
    same.put(null, "n");
    // Equality compares contents with any Map, including the null key's value: "n" matches and "m"
    // does not.
    assertTrue(map.equals(same));
    same.put(null, "m");
    assertFalse(map.equals(same));

    ArrayMap self = new ArrayMap();
    self.put("me", self);
    // An entry whose value is the map itself prints as "(this Map)" instead of recursing.
    assertEquals("{me=(this Map)}", self.toString());
    while (map.size() > 0) map.removeAt(0);
    assertTrue(map.isEmpty());
    assertEquals("{}", map.toString());
  }

  @Test
  public void arrayMapArraysAreCachedAndPresized() {
    // Clearing the static cache makes the next freed arrays the ones this test hands out.
    ArrayMap.mBaseCache = null;
    ArrayMap.mBaseCacheSize = 0;
    ArrayMap a = new ArrayMap();
    for (int i = 0; i < 4; i++) a.put(i, i);
    int[] hashes = a.mHashes;
    a.put(4, 4); // grows to 8; the arrays of 4 go to the cache
    ArrayMap b = new ArrayMap();
    b.put("x", 1);
    // Growing from 4 to 8 puts the old size-4 arrays in the cache, and a new map takes them on its
    // first put.
    assertSame(hashes, b.mHashes);

    // A map presized for 5 entries stores and finds an entry normally.
    ArrayMap sized = new ArrayMap(5);
    sized.put("a", 1);
    assertEquals(1, sized.get("a"));
  }

  /**
   * Keys 0 to listed-1 go in the list, and the next overflow keys go in the overflow map.
   */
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
    // remove before any next is refused with this message.
    assertEquals("remove() was called before next()", assertThrows(IllegalStateException.class, it::remove).getMessage());
    assertEquals(0, ((Map.Entry) it.next()).getKey());
    assertEquals(1, ((Map.Entry) it.next()).getKey());
    it.remove();
    assertEquals(2, ((Map.Entry) it.next()).getKey());
    // the smallest overflow entry moved up into the list, after 2
    assertEquals(3, ((Map.Entry) it.next()).getKey());
    assertEquals(4, ((Map.Entry) it.next()).getKey());
    // Removing 4, the last overflow entry, leaves the overflow map empty and the list holding 0, 2
    // and 3.
    it.remove();
    assertFalse(it.hasNext());
    assertTrue(owner.overflowEntries.isEmpty());
    assertEquals(3, owner.entries.size());
  }

  static ListenableLinkedMap linked(String... keys) {
    ListenableLinkedMap map = new ListenableLinkedMap();
    for (String k : keys) {
      // Nodes are linked by hand, and each value is its key in lower case, so removing "B" returns
      // "b".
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
    // The iterator standing on A steps to C even though B was unlinked in between.
    assertEquals("b", map.remove("B"));
    assertEquals("C", ((ListNode) it.next()).key);
    assertFalse(it.hasNext());

    Iterator second = map.iterator();
    second.next();
    map.remove("C");
    // Removing C, the node the iterator would visit next, ends the iteration; removing it again
    // returns null.
    assertFalse(second.hasNext());
    assertNull(map.remove("C"));
    assertEquals(1, map.size);
    assertSame(map.head, map.tail);

    // Equality follows node order, so the same keys in another order are not equal.
    assertEquals(linked("X", "Y"), linked("X", "Y"));
    assertNotEquals(linked("X", "Y"), linked("Y", "X"));
  }
}
