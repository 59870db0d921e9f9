package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** A live sign-in API client; the live ones are kept (weakly) in allClients. */
public abstract class ApiClient {
  public static final Set<ApiClient> allClients = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
}
