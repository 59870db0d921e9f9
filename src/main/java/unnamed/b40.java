package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The saved-state providers of one owner, by key. */
public final class b40 {
  public final Map<String, a40> providers = new HashMap<>();
}
