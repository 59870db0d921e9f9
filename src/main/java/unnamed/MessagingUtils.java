/*
 * Static helpers. One checks from the keyguard and the running processes whether this app is in
 * front. The other flattens a push payload's bundle into nested maps of plain values.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared static helpers. */
public final class MessagingUtils {
  private MessagingUtils() {}

  /** Whether this app runs in the foreground with the screen unlocked. */
  public static boolean isApplicationForeground(Context context) {
    KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    // A locked keyguard counts as background even when the app's process is in front.
    if (keyguard != null && keyguard.isKeyguardLocked()) return false;
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
    // A missing ActivityManager or process list is treated as background.
    if (processes == null) return false;
    for (ActivityManager.RunningAppProcessInfo p : processes) {
      // Only a process whose name equals the package name counts. A process with a suffixed name,
      // such as one ending in ":remote", never matches.
      if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
          && p.processName.equals(context.getPackageName())) return true;
    }
    return false;
  }

  /** A push message as the Dart side reads it: its id, data and notification. */
  public static Map<String, Object> toMessageMap(RemoteMessagePayload message) {
    Bundle b = message.bundle;
    Map<String, Object> map = new HashMap<>();
    Map<String, Object> data = new HashMap<>();
    for (String key : b.keySet()) {
      // Transport keys are left out of data: any key under the "google." or "gcm." prefixes, plus
      // from, message_type and collapse_key.
      if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("message_type")
          || key.equals("collapse_key")) continue;
      data.put(key, b.get(key));
    }
    map.put("data", data);
    // The id may be null when the bundle has no google.message_id.
    map.put("messageId", b.getString("google.message_id"));
    Map<String, String> notification = message.notification();
    // The key is absent, not null, when the payload has no notification.
    if (notification != null) map.put("notification", notification);
    return map;
  }
}
