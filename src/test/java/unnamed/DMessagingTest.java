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
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Background push delivery, the Dart handshake and the wake-locked service start (issue 6, jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class DMessagingTest {
  static final String CHANNEL = "plugins.flutter.io/firebase_messaging_background";
  Application app;
  FlutterEngine engine;
  List<CacheFile> dartCalls = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    SharedUtils.appContext = app;
    app.getSharedPreferences("io.flutter.firebase.messaging.callback", 0).edit().putLong("user_callback_handle", 42L).commit();
    engine = new FlutterEngine();
    engine.setDartHandler(CHANNEL, (call, result) -> {
      dartCalls.add(call);
      result.success(null);
    });
    FlutterFirebaseMessagingBackgroundService.m.clear();
    FlutterFirebaseMessagingBackgroundService.n = null;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
  }

  /** A background handler wired as the background service wires it: engine up, channel served. */
  BackgroundMessageHandler handler() {
    BackgroundMessageHandler handler = new BackgroundMessageHandler(7);
    handler.extra = engine;
    ChannelHandle channel = new ChannelHandle(engine, CHANNEL);
    channel.setHandler(handler);
    handler.tertiary = channel;
    return handler;
  }

  Intent push(String priority) {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
    intent.putExtra("google.message_id", "m1");
    intent.putExtra("google.priority", priority);
    intent.putExtra("from", "123");
    intent.putExtra("score", "7");
    return intent;
  }

  Intent receive(Intent push) {
    app.registerReceiver(new FlutterFirebaseMessagingReceiver(), new IntentFilter(push.getAction()));
    app.sendBroadcast(push);
    shadowOf(Looper.getMainLooper()).idle();
    return FlutterFirebaseMessagingBackgroundService.m.get(0);
  }

  @Test
  public void backgroundMessageReachesDart() throws Exception {
    Intent queued = receive(push("high"));
    assertTrue(FlutterFirebaseMessagingBackgroundService.lastHighPriority);

    CountDownLatch latch = new CountDownLatch(1);
    handler().handleBackgroundMessage(queued, latch);
    assertEquals(0, latch.getCount());
    CacheFile call = dartCalls.get(0);
    assertEquals("MessagingBackground#onMessage", call.method);
    assertEquals(42L, ((Number) call.argument("userCallbackHandle")).longValue());
    Map message = call.argument("message");
    assertEquals("m1", message.get("messageId"));
    assertEquals("7", ((Map) message.get("data")).get("score"));
  }

  @Test
  public void normalPriorityAndForegroundMessages() {
    receive(push("normal"));
    assertFalse(FlutterFirebaseMessagingBackgroundService.lastHighPriority);

    ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo();
    me.processName = app.getPackageName();
    me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(me));
    Intent foreground = push("high");
    foreground.putExtra("gcm.n.title", "Hello");
    FlutterFirebaseMessagingBackgroundService.m.clear();
    app.sendBroadcast(foreground);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("a foreground message is not queued", FlutterFirebaseMessagingBackgroundService.m.isEmpty());
    assertEquals("Hello", zk.m.value.d().get("title"));
    assertTrue(StateMarker.b().messages.containsKey("m1"));
  }

  @Test
  public void withoutEngineTheMessageIsDropped() {
    BackgroundMessageHandler handler = handler();
    handler.extra = null;
    handler.handleBackgroundMessage(push("high"), null);
    handler().handleBackgroundMessage(new Intent(), null);
    assertTrue(dartCalls.isEmpty());
    assertEquals(2, ShadowLog.getLogsForTag("FLTFireBGExecutor").size());
  }

  @Test
  public void initializedReplaysTheQueue() {
    receive(push("high"));
    BackgroundMessageHandler handler = handler();
    FlutterFirebaseMessagingBackgroundService.n = handler;
    FlutterFirebaseMessagingBackgroundService.m.add(FlutterFirebaseMessagingBackgroundService.m.get(0));
    Reply reply = new Reply();
    engine.invokeFromDart(CHANNEL, "MessagingBackground#initialized", null, reply);
    assertEquals(true, reply.await().value);
    assertEquals(2, dartCalls.size());
    assertTrue(FlutterFirebaseMessagingBackgroundService.m.isEmpty());

    Reply other = new Reply();
    engine.invokeFromDart(CHANNEL, "MessagingBackground#other", null, other);
    assertTrue(other.await().notImplemented);
  }

  @Test
  public void wakefulStartAcquiresOncePerIntent() {
    Intent intent = new Intent().setComponent(new ComponentName(app, FlutterFirebaseMessagingBackgroundService.class));
    assertEquals(intent.getComponent(), SharedUtils.startWakefulService(app, intent));
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    SharedUtils.startWakefulService(app, intent);
    SharedUtils.releaseWakeLock(intent);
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
    assertFalse(checks.hasWakeLockPermission(app));
    assertTrue(checks.hasNetworkStatePermission(app));
    assertEquals(2, ShadowLog.getLogsForTag("FirebaseMessaging").size());
  }
}
