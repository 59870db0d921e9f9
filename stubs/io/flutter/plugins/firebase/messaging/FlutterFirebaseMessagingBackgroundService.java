// Stand-in for FlutterFire's FlutterFirebaseMessagingBackgroundService: queues push intents until the Dart side is up, then hands them on.
package io.flutter.plugins.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.BackgroundMessageHandler;

public class FlutterFirebaseMessagingBackgroundService extends Service {
  public static final List<Intent> m = Collections.synchronizedList(new ArrayList<>());
  public static BackgroundMessageHandler n;
  public static boolean lastHighPriority;

  public static void d(Context context, Intent intent, boolean highPriority) {
    lastHighPriority = highPriority;
    synchronized (m) {
      if (n == null || !((AtomicBoolean) n.primary).get()) {
        m.add(intent);
        return;
      }
    }
    n.handleBackgroundMessage(intent, null);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
