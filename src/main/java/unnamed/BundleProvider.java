package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class BundleProvider implements a40 {
  public final b40 parent;
  public final s80 store;
  public Bundle cachedBundle;
  public boolean dirty;

  public BundleProvider(b40 context, fc0 owner) {
    context.getClass();
    this.parent = context;
    yh owner1 = new yh(3, owner);
    this.store = new s80(owner1);
  }

  @Override
  public final Bundle a() {
    Bundle result = new Bundle();

    if (cachedBundle != null) {
      result.putAll(cachedBundle);
    }

    Iterator iterator = ((x30) store.a()).c.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String key = (String) entry.getKey();
      result.putBundle(key, ((a40) entry.getValue()).a());
    }
    dirty = false;
    return result;
  }
}
