package unnamed;

import java.util.LinkedHashMap;

/** Gathers an initialized app's info and completes the pending task with it. */
public final class AppInfoTask implements Runnable {
  public final AppInstance app;
  public final TaskCompletionHelper pending;

  public AppInfoTask(AppInstance app, TaskCompletionHelper pending, CorePlugin plugin) {
    this.app = app;
    this.pending = pending;
  }

  @Override
  public void run() {
    try {
      AppOptions appOptions = app.options;
      String authDomain = io.flutter.plugins.firebase.core.FlutterFirebasePlugin.customAuthDomain.get(app.name);
      CoreOptions options = new CoreOptions(appOptions.apiKey, appOptions.appId, appOptions.databaseUrl, appOptions.senderId, appOptions.projectId, appOptions.storageBucket, appOptions.trackingId, authDomain);
      // No other FlutterFire plugin registers constants for the app here.
      pending.setResult(new CoreInitializeResponse(app.name, options, app.dataCollectionDefaultEnabled, new LinkedHashMap<>()));
    } catch (Exception e) {
      pending.setException(e);
    }
  }
}
