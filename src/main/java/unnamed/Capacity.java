package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds reply maps from named entries, keeping their order. */
public final class Capacity {
  private Capacity() {}

  public static Map mapOf(NameValue[] pairs) {
    LinkedHashMap map = new LinkedHashMap<>();
    for (NameValue pair : pairs) map.put(pair.name, pair.value);
    return map;
  }

  /** A HashMap initial capacity that holds n entries without resizing. */
  public static int mapCapacity(int n) {
    if (n < 3) return n + 1;
    return n < (1 << 30) ? (int) (n / 0.75f + 1.0f) : Integer.MAX_VALUE;
  }
}
