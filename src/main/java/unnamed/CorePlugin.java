/*
 * Serves Firebase#initializeApp on the core channel. The call's options map and app name go to a
 * FlutterPluginTask run on the Firebase plugin's cached thread pool. The response is then read
 * from the completion helper's task and turned into a nested map. A success, or a core_unavailable
 * error, is posted back through mainHandler.
 */
package unnamed;

import android.content.Context;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Firebase core plugin on channel plugins.flutter.io/firebase_core: Firebase#initializeApp {appName, options}. */
public final class CorePlugin extends ChannelPlugin {
  public CorePlugin() {
    super("plugins.flutter.io/firebase_core");
  }

  @Override
  public void onMethodCall(MethodCall call, final ResultCallback result) {
    if (!call.method.equals("Firebase#initializeApp")) {
      result.notImplemented();
      return;
    }
    final Map<?, ?> options = call.argument("options");
    final String appName = call.argument("appName");
    // The Context is copied before the background work starts, since onDetachedFromEngine can set
    // the field to null meanwhile.
    final Context appContext = context;
    // Initialization blocks on the app-info task, so it runs off the main thread.
    FlutterFirebasePlugin.cachedThreadPool.execute(() -> {
      TaskCompletionHelper completion = new TaskCompletionHelper();
      Runnable reply;
      try {
        new FlutterPluginTask(appContext, CoreOptions.fromMap(options), appName, completion, this).run();
        // The response comes from completion's task after the FlutterPluginTask has run on this
        // pool thread.
        Map<String, Object> info = toMap((CoreInitializeResponse) ProfileUtils.awaitTaskResult(completion.taskSource));
        reply = () -> result.success(info);
      } catch (Exception e) {
        // A wrapped failure replies with its cause's message; an unwrapped one replies with its
        // own.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        reply = () -> result.error("core_unavailable", cause.getMessage(), null);
      }
      // result is touched only inside the posted runnable, so the reply goes out on the main
      // looper.
      mainHandler.post(reply);
    });
  }

  private static Map<String, Object> toMap(CoreInitializeResponse response) {
    CoreOptions coreOptions = response.options;
    Map<String, Object> options = new LinkedHashMap<>();
    options.put("apiKey", coreOptions.apiKey);
    options.put("appId", coreOptions.appId);
    options.put("databaseUrl", coreOptions.databaseUrl);
    options.put("senderId", coreOptions.senderId);
    options.put("projectId", coreOptions.projectId);
    options.put("storageBucket", coreOptions.storageBucket);
    options.put("trackingId", coreOptions.trackingId);
    options.put("authDomain", coreOptions.authDomain);
    // The reply nests the options under "options", beside the app name, the data-collection flag
    // and pluginConstants, with keys kept in insertion order.
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("name", response.name);
    info.put("options", options);
    info.put("isAutomaticDataCollectionEnabled", response.automaticDataCollectionEnabled);
    info.put("pluginConstants", response.pluginConstants);
    return info;
  }
}
