package unnamed;

/** A plugin the engine attaches; the binding holds the application Context and the messenger. */
public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);
}
