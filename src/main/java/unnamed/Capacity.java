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
}
