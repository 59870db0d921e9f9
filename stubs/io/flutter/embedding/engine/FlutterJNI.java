// Stand-in for the Flutter engine's native bridge (io.flutter.embedding.engine.FlutterJNI): records
// the log lines handed to the engine and the font-manager prefetch requests.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

public class FlutterJNI {
  public static final List<String> logged = new ArrayList<>();
  public int fontPrefetches;

  public static void logMessage(String message) {
    logged.add(message);
  }

  public void prefetchDefaultFontManager() {
    fontPrefetches++;
  }
}
