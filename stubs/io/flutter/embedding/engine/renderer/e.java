// Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.e): keeps the
// listeners told when Flutter UI is displayed; the host calls c() when the first frame shows.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class e {
  /** Told when the renderer starts showing Flutter UI. */
  public interface UiListener {
    void onDisplayed();
  }

  public final List<UiListener> listeners = new ArrayList<>();

  public void a(UiListener listener) {
    listeners.add(listener);
  }

  public void b(UiListener listener) {
    listeners.remove(listener);
  }

  public void c() {
    for (UiListener listener : new ArrayList<>(listeners)) listener.onDisplayed();
  }
}
