// Stand-in for FlutterFire's FlutterFirebaseMessagingBackgroundService: starts the background executor and its engine on the first message, queues push intents until the Dart side is up, then hands them on.
package io.flutter.plugins.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.BackgroundMessageHandler;
import unnamed.MethodChannel;

public class FlutterFirebaseMessagingBackgroundService extends Service {
  public static final List<Intent> messagingQueue = Collections.synchronizedList(new ArrayList<>());
  public static BackgroundMessageHandler flutterBackgroundExecutor;
  public static boolean lastHighPriority;

  public static void enqueueMessageProcessing(Context context, Intent intent, boolean highPriority) {
    lastHighPriority = highPriority;
    synchronized (messagingQueue) {
      if (flutterBackgroundExecutor == null) flutterBackgroundExecutor = startExecutor();
      if (!((AtomicBoolean) flutterBackgroundExecutor.primary).get()) {
        messagingQueue.add(intent);
        return;
      }
    }
    flutterBackgroundExecutor.handleBackgroundMessage(intent, null);
  }

  /** The background executor with its own engine as the Dart handler, serving the background channel. */
  static BackgroundMessageHandler startExecutor() {
    BackgroundMessageHandler executor = new BackgroundMessageHandler(7);
    FlutterEngine engine = new FlutterEngine();
    executor.extra = engine;
    MethodChannel channel = new MethodChannel(engine, "plugins.flutter.io/firebase_messaging_background");
    channel.setHandler(executor);
    executor.tertiary = channel;
    return executor;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
