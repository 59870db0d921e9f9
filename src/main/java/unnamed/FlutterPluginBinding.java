package unnamed;

/**
 * The engine binding: the application context and the binary messenger. MainActivity also uses one
 * to carry the locale channel and its handler.
 */
public final class FlutterPluginBinding {
  public Object firstArg;
  public Object secondArg;

  public FlutterPluginBinding(Object firstArg, Object secondArg) {
    this.firstArg = firstArg;
    this.secondArg = secondArg;
  }
}
