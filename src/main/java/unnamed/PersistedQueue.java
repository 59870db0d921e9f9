package unnamed;

import android.content.SharedPreferences;
import java.util.ArrayDeque;

/** A queue of strings kept in preferences under one key, each entry followed by the separator. */
public final class PersistedQueue {
  public final ArrayDeque<String> entries = new ArrayDeque<>();
  public final SharedPreferences preferences;
  public final String storageKey;
  public final String separator;

  public PersistedQueue(SharedPreferences preferences, String storageKey, String separator) {
    this.preferences = preferences;
    this.storageKey = storageKey;
    this.separator = separator;
  }
}
