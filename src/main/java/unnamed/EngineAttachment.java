package unnamed;

/** Holds the engine's accessibility bridge once the view is attached to an engine (null before). */
public final class EngineAttachment {
  public io.flutter.view.AccessibilityBridge accessibilityBridge;

  public EngineAttachment(io.flutter.view.AccessibilityBridge bridge) {
    this.accessibilityBridge = bridge;
  }
}
