// Stand-in for the Flutter engine's io.flutter.embedding.engine.renderer.FlutterUiDisplayListener.
package io.flutter.embedding.engine.renderer;

/** Told when the renderer starts showing Flutter UI. */
public interface FlutterUiDisplayListener {
  void onFlutterUiDisplayed();
}
