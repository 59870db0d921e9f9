/*
 * Robolectric tests of background push delivery through the Firebase Messaging receiver and
 * background service. setUp stores user callback handle 42, empties the static queue and executor,
 * reports no running processes so the app counts as not in the foreground, and registers the
 * receiver for the c2dm RECEIVE action. receive broadcasts a push and idles the main looper so the
 * receiver has run when it returns. backgroundEngine takes the engine the service started and
 * installs a Dart-side handler that records each call. The tests check that messages queue until
 * Dart reports it is initialized, and cover foreground messages, dropped messages, wake locks and
 * cached permission checks.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Background push delivery, the Dart handshake and the wake-locked service start. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
  /**
   * Both the recording Dart handler and invokeFromDart use this channel name.
   */
  static final String CHANNEL = "plugins.flutter.io/firebase_messaging_background";
  Application app;
  List<MethodCall> dartCalls = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    SharedUtils.appContext = app;
    app.getSharedPreferences("io.flutter.firebase.messaging.callback", 0).edit().putLong("user_callback_handle", 42L).commit();
    FlutterFirebaseMessagingBackgroundService.messagingQueue.clear();
    FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor = null;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    app.registerReceiver(new FlutterFirebaseMessagingReceiver(), new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
  }

  Intent push(String priority, String id, String score) {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
    intent.putExtra("google.message_id", id);
    intent.putExtra("google.priority", priority);
    intent.putExtra("from", "123");
    intent.putExtra("score", score);
    return intent;
  }

  void receive(Intent push) {
    app.sendBroadcast(push);
    // Idling the main looper delivers the broadcast before this method returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The background engine that the service started, with its Dart side recording each call. */
  FlutterEngine backgroundEngine() {
    // The executor is set only after a background push has started the service, so this must
    // follow a receive or an enqueue call.
    FlutterEngine engine = (FlutterEngine) FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.extra;
    engine.setDartHandler(CHANNEL, (call, result) -> {
      dartCalls.add(call);
      result.success(null);
    });
    return engine;
  }

  @Test
  public void backgroundMessagesWaitForDartThenGoStraightThrough() {
    receive(push("high", "m1", "7"));
    assertTrue(FlutterFirebaseMessagingBackgroundService.lastHighPriority);
    receive(push("high", "m2", "8"));
    FlutterEngine engine = backgroundEngine();
    // Before Dart reports it is initialized, m1 and m2 wait in the queue and no call reaches Dart.
    assertTrue(dartCalls.isEmpty());

    Reply reply = new Reply();
    engine.invokeFromDart(CHANNEL, "MessagingBackground#initialized", null, reply);
    // The initialized call answers true and drains m1 and m2 in order, and m3, arriving
    // afterwards, goes straight through; each message's data score is 7 plus its position.
    assertEquals(true, reply.await().value);
    receive(push("high", "m3", "9"));
    assertEquals(3, dartCalls.size());
    for (int i = 0; i < 3; i++) {
      MethodCall call = dartCalls.get(i);
      assertEquals("MessagingBackground#onMessage", call.method);
      assertEquals(42L, ((Number) call.argument("userCallbackHandle")).longValue());
      Map message = call.argument("message");
      assertEquals("m" + (i + 1), message.get("messageId"));
      assertEquals(Map.of("score", String.valueOf(7 + i)), message.get("data"));
    }
    assertTrue(FlutterFirebaseMessagingBackgroundService.messagingQueue.isEmpty());

    Reply other = new Reply();
    engine.invokeFromDart(CHANNEL, "MessagingBackground#other", null, other);
    // Any other method on the channel is answered as not implemented.
    assertTrue(other.await().notImplemented);
  }

  @Test
  public void normalPriorityAndForegroundMessages() {
    receive(push("normal", "m1", "7"));
    assertFalse(FlutterFirebaseMessagingBackgroundService.lastHighPriority);

    ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo();
    me.processName = app.getPackageName();
    // An entry for the app's own process with foreground importance makes the app count as in the
    // foreground.
    me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(me));
    Intent foreground = push("high", "m1", "7");
    foreground.putExtra("gcm.n.title", "Hello");
    FlutterFirebaseMessagingBackgroundService.messagingQueue.clear();
    receive(foreground);
    assertTrue("a foreground message is not queued", FlutterFirebaseMessagingBackgroundService.messagingQueue.isEmpty());
    // A foreground message skips the queue: its notification title is held in
    // ForegroundMessageHolder, and the message is stored by its id in NotificationMessageStore.
    assertEquals("Hello", ForegroundMessageHolder.instance.value.notification().get("title"));
    assertTrue(NotificationMessageStore.getInstance().messages.containsKey("m1"));
  }

  @Test
  public void withoutEngineOrPayloadTheMessageIsDropped() {
    // Handling with a null engine and enqueuing an empty Intent both drop the message, and exactly
    // two entries are logged under the executor's tag.
    new BackgroundMessageHandler(7).handleBackgroundMessage(push("high", "m1", "7"), null);
    FlutterFirebaseMessagingBackgroundService.enqueueMessageProcessing(app, new Intent(), true);
    backgroundEngine().invokeFromDart(CHANNEL, "MessagingBackground#initialized", null, new Reply());
    assertTrue(dartCalls.isEmpty());
    assertEquals(2, ShadowLog.getLogsForTag("FLTFireBGExecutor").size());
  }

  @Test
  public void wakefulStartAcquiresOncePerIntent() {
    Intent intent = new Intent().setComponent(new ComponentName(app, FlutterFirebaseMessagingBackgroundService.class));
    // startWakefulService returns the started component and holds a new wake lock.
    assertEquals(intent.getComponent(), SharedUtils.startWakefulService(app, intent));
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    SharedUtils.startWakefulService(app, intent);
    SharedUtils.releaseWakeLock(intent);
    // Sending the same intent again does not acquire a second time, so a single release frees the
    // lock; after the second release, the marker extra on the intent reads false.
    assertFalse("the re-sent intent did not acquire again", lock.isHeld());
    SharedUtils.releaseWakeLock(intent);
    assertFalse(intent.getBooleanExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", true));
  }

  @Test
  public void permissionChecksAreCached() {
    ShadowLog.setLoggable("FirebaseMessaging", Log.DEBUG);
    BackgroundMessageHandler checks = new BackgroundMessageHandler(0);
    assertFalse(checks.hasWakeLockPermission(app));
    shadowOf(app).grantPermissions("android.permission.WAKE_LOCK", "android.permission.ACCESS_NETWORK_STATE");
    // The first result, false, is cached, so granting WAKE_LOCK afterwards does not change the
    // answer, while the network-state check, asked for the first time after the grant, returns
    // true; together they log two debug lines.
    assertFalse(checks.hasWakeLockPermission(app));
    assertTrue(checks.hasNetworkStatePermission(app));
    assertEquals(2, ShadowLog.getLogsForTag("FirebaseMessaging").size());
  }
}
