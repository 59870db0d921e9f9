/*
 * Looks up transport backends by name under this object's lock; an unknown name yields null.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The transport backends by name. */
public final class BackendRegistry {
  public final Map<String, TransportBackend> backends = new HashMap<>();

  public synchronized TransportBackend get(String name) {
    return backends.get(name);
  }
}
