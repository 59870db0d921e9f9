package unnamed;

/** A plugin that is told when an activity binding comes and goes. */
public interface ActivityBindingAware {
  void onAttachedToActivity(StoreManager binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivity(StoreManager binding);

  void onDetachedFromActivity();
}
