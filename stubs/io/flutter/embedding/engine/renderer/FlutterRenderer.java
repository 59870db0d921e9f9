// Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.FlutterRenderer): keeps the
// listeners told when Flutter UI is displayed; the host calls showFirstFrame() when the first frame shows.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
  /** Told when the renderer starts showing Flutter UI. */
  public interface UiListener {
    void onDisplayed();
  }

  public final List<UiListener> listeners = new ArrayList<>();

  public void addIsDisplayingFlutterUiListener(UiListener listener) {
    listeners.add(listener);
  }

  public void removeIsDisplayingFlutterUiListener(UiListener listener) {
    listeners.remove(listener);
  }

  public void showFirstFrame() {
    for (UiListener listener : new ArrayList<>(listeners)) listener.onDisplayed();
  }
}
