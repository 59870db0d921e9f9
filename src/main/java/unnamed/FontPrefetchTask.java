package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/** Warms the engine's default font manager (posted as TaskDispatcher kind 7). */
public final class FontPrefetchTask {
  public final Owner owner;

  public FontPrefetchTask(Owner owner) {
    this.owner = owner;
  }

  /** The engine loader whose font manager is warmed. */
  public static final class Owner {
    public final FlutterJNI fontLoader;

    public Owner(FlutterJNI fontLoader) {
      this.fontLoader = fontLoader;
    }
  }
}
