package unnamed;

/** Holds the engine's accessibility bridge once the view is attached to an engine (null before). */
public final class k0 {
  public io.flutter.view.b a;

  public k0(io.flutter.view.b bridge) {
    this.a = bridge;
  }
}
