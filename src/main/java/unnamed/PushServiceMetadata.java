package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the push service on this device and the app's sender. */
public final class PushServiceMetadata {
  private final Context context;

  public PushServiceMetadata(Context context) {
    this.context = context;
  }

  /** The installed Play services version code, or 0 when it is missing. */
  public int playServicesVersion() {
    try {
      return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  public static String senderId(FirebaseAppInfo app) {
    return app.senderId;
  }
}
