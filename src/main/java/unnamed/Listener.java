package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** A live sign-in API client; the live ones are kept (weakly) in listeners. */
public abstract class Listener {
  public static final Set<Listener> listeners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
}
