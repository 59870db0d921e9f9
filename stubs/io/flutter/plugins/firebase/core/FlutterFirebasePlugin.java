// Stand-in for FlutterFire's io.flutter.plugins.firebase.core.FlutterFirebasePlugin: the custom auth
// domains recorded per app name and the shared cached thread pool.
package io.flutter.plugins.firebase.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FlutterFirebasePlugin {
  private FlutterFirebasePlugin() {}

  public static final Map<String, String> customAuthDomain = new ConcurrentHashMap<>();

  public static final ExecutorService cachedThreadPool = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "firebase-core");
    thread.setDaemon(true);
    return thread;
  });
}
