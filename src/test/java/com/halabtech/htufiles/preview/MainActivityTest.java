/*
 * Drives MainActivity under Robolectric and checks its channel wiring from the Dart side. Each
 * plugin channel, plus the restoration and localization channels, must have a handler. Calls on
 * the upload channel must be answered, and unknown methods must report notImplemented. Destroying
 * the activity must cancel a pending sign-in and detach the plugins, restoration bytes must
 * survive a saved instance state, and the codec must round-trip typed values. Replies are gathered
 * in Reply objects, and each is awaited before its fields are read.
 */
package com.halabtech.htufiles.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import unnamed.MethodCall;
import unnamed.MethodChannel;
import unnamed.Reply;
import unnamed.StandardMethodCodec;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The channel the invoke helper uses; writeStore, readStore and signInWithGoogle are all sent
   * here.
   */
  static final String UPLOAD = "com.halabtech.htufiles.preview/upload_picker";
  /**
   * The plugin channels the activity is expected to register; after destroy, each of them is also
   * expected to answer notImplemented.
   */
  static final List<String> PLUGINS = Arrays.asList(UPLOAD, "com.halabtech.htufiles/authenticated_source_v1",
      "com.example.vaultapp/secure_session_v1", "com.halabtech.htufiles/server_preference_v1",
      "com.halabtech.htufiles/appearance_v1", "com.halabtech.htufiles/secure_messages_v1",
      "plugins.flutter.io/firebase_core");

  @Test
  public void startRegistersEveryChannelAndACallGetsItsReply() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<String> channels = new ArrayList<>(PLUGINS);
    // These two channels are checked for a handler here but are kept out of PLUGINS, so the
    // destroy test does not probe them.
    channels.addAll(Arrays.asList("flutter/restoration", "flutter/localization"));
    for (String channel : channels) {
      assertTrue(channel, activity.engine.hasHandler(channel));
    }
    Map<String, Object> write = new HashMap<>();
    write.put("name", "draft");
    write.put("value", "hello");
    // count 1 means writeStore was answered exactly once; the read that follows expects the value
    // just written under the same name.
    assertEquals(1, invoke(activity, "writeStore", write).count);
    Map<String, Object> read = new HashMap<>();
    read.put("name", "draft");
    assertEquals("hello", invoke(activity, "readStore", read).value);
  }

  @Test
  public void unknownMethodIsNotImplementedAndBadArgumentsAnError() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(invoke(activity, "noSuchMethod", null).notImplemented);
    Map<String, Object> read = new HashMap<>();
    // This name is expected to be refused with error code bad instead of being read.
    read.put("name", "Not A Name");
    assertEquals("bad", invoke(activity, "readStore", read).code);
  }

  @Test
  public void destroyAnswersAPendingSignInAndDetachesEveryPlugin() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    Map<String, Object> args = new HashMap<>();
    args.put("clientId", "1234-abc.apps.googleusercontent.com");
    Reply signIn = new Reply();
    // The sign-in call is left unanswered; destroying the activity must answer it with code
    // cancelled.
    activity.engine.invokeFromDart(UPLOAD, "signInWithGoogle", args, signIn);
    // Moves through pause and stop before destroy, so teardown follows the normal lifecycle order.
    controller.pause().stop().destroy();
    assertEquals("cancelled", signIn.await().code);
    for (String channel : PLUGINS) {
      Reply reply = new Reply();
      // Once destroyed, each plugin channel is expected to answer notImplemented to any method,
      // read in this case.
      activity.engine.invokeFromDart(channel, "read", null, reply);
      assertTrue(channel, reply.await().notImplemented);
    }
  }

  @Test
  public void restorationDataOutlivesTheActivity() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Stores two bytes through the restoration channel; its reply is not examined.
    controller.get().engine.invokeFromDart("flutter/restoration", "put", new byte[] {4, 2}, new Reply());
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // A new activity set up from the saved Bundle must return the same bytes under data in the get
    // reply.
    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    Reply get = new Reply();
    next.engine.invokeFromDart("flutter/restoration", "get", null, get);
    assertArrayEquals(new byte[] {4, 2}, (byte[]) ((Map<?, ?>) get.await().value).get("data"));
  }

  @Test
  public void secureMessageSwapRunsOnTheHostOsCalls() {
    // The keystore provider is installed before the activity is built, so it is present when the
    // secure messages plugin handles compareAndSwap.
    AndroidKeyStoreProvider.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Map<String, Object> args = new HashMap<>();
    args.put("origin", "https://vault.example");
    args.put("accountId", "42");
    // The expected value is null while next holds a full pending record.
    args.put("expected", null);
    args.put("next", "{\"version\":1,\"origin\":\"https://vault.example\",\"accountId\":\"42\",\"originalSenderRole\":\"user\","
        + "\"fileId\":9,\"message\":\"hi\",\"isInternal\":false,\"key\":\"k-1\",\"state\":\"pending\"}");
    Reply reply = new Reply();
    activity.engine.invokeFromDart("com.halabtech.htufiles/secure_messages_v1", "compareAndSwap", args, reply);
    // A null message means no error, and the code is passed as the assertion text so a failure
    // shows it; count 1 means exactly one reply.
    assertNull(reply.await().message, reply.code);
    assertEquals(1, reply.count);
  }

  @Test
  public void codecKeepsEveryTypeAndTheIntSizes() {
    // Each value exercises a codec case: 7 must come back as Integer, while 1L << 40 is beyond 32
    // bits and must come back as Long; the list mixes a null with booleans.
    Map<String, Object> args = new HashMap<>();
    args.put("int", 7);
    args.put("long", 1L << 40);
    args.put("double", 2.5);
    args.put("bytes", new byte[] {1, 2, 3});
    args.put("list", Arrays.asList("a", null, true, false));
    // Builds 300 x characters: new char[300] starts as all zero chars, and replace turns each of
    // them into x.
    args.put("long text", new String(new char[300]).replace('\0', 'x'));
    MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(
        StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("m", args)));
    Map<?, ?> back = (Map<?, ?>) call.arguments;
    assertEquals("m", call.method);
    assertEquals(Integer.valueOf(7), back.get("int"));
    assertEquals(Long.valueOf(1L << 40), back.get("long"));
    assertEquals(2.5, (Double) back.get("double"), 0);
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get("bytes"));
    assertEquals(args.get("list"), back.get("list"));
    assertEquals(args.get("long text"), back.get("long text"));
  }

  @Test
  public void appToDartCallsAreRecordedAndGetTheirReply() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // sentToDart records the calls the app makes toward Dart; the first one during setup is
    // expected to be setLocale on flutter/localization.
    List<Map.Entry<String, MethodCall>> sent = activity.engine.sentToDart;
    assertEquals("flutter/localization", sent.get(0).getKey());
    assertEquals("setLocale", sent.get(0).getValue().method);

    // Registers a Dart-side handler that echoes the arguments of echo and answers any other method
    // with error nope, using the method name as the message.
    activity.engine.setDartHandler("test/echo", (call, result) -> {
      if (call.method.equals("echo")) result.success(call.arguments);
      else result.error("nope", call.method, null);
    });
    MethodChannel channel = new MethodChannel(activity.engine, "test/echo");
    Reply echo = new Reply();
    channel.invokeMethod("echo", "hi", echo);
    assertEquals("hi", echo.value);
    Reply failed = new Reply();
    channel.invokeMethod("other", null, failed);
    assertEquals("nope", failed.code);
    Reply missing = new Reply();
    // A channel with no Dart handler is expected to report notImplemented.
    new MethodChannel(activity.engine, "test/none").invokeMethod("x", null, missing);
    assertTrue(missing.notImplemented);
  }

  /**
   * Sends one call on the upload channel and waits for the reply, so callers read settled fields.
   */
  static Reply invoke(MainActivity activity, String method, Object args) {
    Reply reply = new Reply();
    activity.engine.invokeFromDart(UPLOAD, method, args, reply);
    return reply.await();
  }
}
