package unnamed;

/** A plugin that is told when an activity binding comes and goes. */
public interface ActivityBindingAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
