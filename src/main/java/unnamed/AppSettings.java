package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Named application settings. */
public final class AppSettings {
  public final Map<String, Object> values = new HashMap<>();
}
