package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** The saved-state handles of one owner, by key. */
public final class x30 {
  public final Map<String, a40> c = new LinkedHashMap<>();
}
