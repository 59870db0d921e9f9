package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A sorted map kept as a list of its first (smallest) entries and an overflow map of the rest. Once
 * frozen it refuses changes.
 */
public class EntryOwner {
  public static int maxArraySize = 16;
  public final List<Map.Entry> entries = new ArrayList<>();
  public final TreeMap overflowEntries = new TreeMap();
  public boolean frozen;

  public void checkMutable() {
    if (frozen) throw new UnsupportedOperationException();
  }

  /** Removes list entry i; the smallest overflow entry moves up into the list. */
  public Object removeEntryAt(int i) {
    checkMutable();
    Object value = entries.remove(i).getValue();
    if (!overflowEntries.isEmpty()) {
      Iterator<Map.Entry> it = overflowEntries.entrySet().iterator();
      Map.Entry first = it.next();
      entries.add(new java.util.AbstractMap.SimpleEntry(first.getKey(), first.getValue()));
      it.remove();
    }
    return value;
  }
}
