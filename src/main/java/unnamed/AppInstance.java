package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** A named Firebase app; each name is initialized once per process. */
public final class AppInstance {
  public static final Map<String, AppInstance> apps = new HashMap<>();

  public final String name;
  public final AppOptions options;
  // Automatic data collection stays on unless the app turns it off; nothing here does.
  public final Boolean dataCollectionDefaultEnabled = Boolean.TRUE;

  private AppInstance(String name, AppOptions options) {
    this.name = name;
    this.options = options;
  }

  public static AppInstance initialize(AppOptions options, Context context, String name) {
    synchronized (apps) {
      if (apps.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
      AppInstance app = new AppInstance(name, options);
      apps.put(name, app);
      return app;
    }
  }
}
