package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** The saved-state handles of one owner, by key. */
public final class SavedStateHandles {
  public final Map<String, SavedStateProvider> handles = new LinkedHashMap<>();
}
