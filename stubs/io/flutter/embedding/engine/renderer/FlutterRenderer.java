// Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.FlutterRenderer): keeps the
// listeners told when Flutter UI is displayed; the host calls showFirstFrame() when the first frame shows.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
  public final List<FlutterUiDisplayListener> listeners = new ArrayList<>();

  public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
    listeners.add(listener);
  }

  public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
    listeners.remove(listener);
  }

  public void showFirstFrame() {
    for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) listener.onFlutterUiDisplayed();
  }
}
