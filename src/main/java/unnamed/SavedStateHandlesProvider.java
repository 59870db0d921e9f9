/*
 * Builds the saved state of an owner's handles: a cached bundle first, then each handle's own
 * saved bundle under its key.
 */
package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class SavedStateHandlesProvider implements SavedStateProvider {
  public final SavedStateRegistry parent;
  public final LazyValue store;
  public Bundle cachedBundle;
  public boolean dirty;

  public SavedStateHandlesProvider(SavedStateRegistry registry, ViewModelStoreOwner owner) {
    // Fails fast with NullPointerException on a null registry.
    registry.getClass();
    this.parent = registry;
    // The handles are fetched from the owner's store only on first use.
    this.store = new LazyValue(new SavedStateHandlesSource(3, owner));
  }

  @Override
  public final Bundle saveState() {
    Bundle result = new Bundle();

    if (cachedBundle != null) {
      result.putAll(cachedBundle);
    }

    Iterator iterator = ((SavedStateHandles) store.get()).handles.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      // A handle's bundle overwrites a cached entry with the same key.
      result.putBundle(key, ((SavedStateProvider) entry.getValue()).saveState());
    }
    dirty = false;
    return result;
  }
}
