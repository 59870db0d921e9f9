package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The transport backends by name. */
public final class BackendRegistry {
  public final Map<String, ba0> backends = new HashMap<>();

  public synchronized ba0 a(String name) {
    return backends.get(name);
  }
}
