package unnamed;

import java.util.HashSet;

/** The activity binding: the activity and the listeners for its results. */
public final class ActivityPluginBinding {
  public final Object activity;
  public final Object resultListeners = new HashSet<ActivityResultHandler>();

  public ActivityPluginBinding(Object activity) {
    this.activity = activity;
  }
}
