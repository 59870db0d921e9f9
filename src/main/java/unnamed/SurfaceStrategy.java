package unnamed;

/** What a surface view does once the renderer shows Flutter UI. */
public interface SurfaceStrategy extends io.flutter.embedding.engine.renderer.FlutterUiDisplayListener {
}
