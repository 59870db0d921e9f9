package unnamed;

import java.util.HashMap;

/** The sign-in activity's retained values, kept across configuration changes until cleared. */
public final class ViewModelStore {
  public final HashMap<String, Object> values = new HashMap<>();

  public void clear() {
    values.clear();
  }
}
