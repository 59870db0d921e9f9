/*
 * Runs MainActivity under Robolectric and prints, rather than asserts, what each channel answers
 * to one sample call from the Dart side. It first prints the calls the app already sent toward
 * Dart. The call helper waits for the reply and formats it as a value, an error, notImplemented or
 * no reply. The map helper builds argument maps from alternating keys and values.
 */
package com.halabtech.htufiles.preview;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.Reply;

/** The start: MainActivity under Robolectric, one call from the Dart side on each channel. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() {
    // The keystore provider is installed before setup, as in the secure messages test, so that
    // channel can answer.
    AndroidKeyStoreProvider.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.engine.sentToDart.forEach(c -> System.out.println(c.getKey() + " to Dart: " + c.getValue().method + " " + c.getValue().arguments));
    call(activity, "com.halabtech.htufiles.preview/upload_picker", "writeStore", map("name", "example", "value", "hello"));
    call(activity, "com.halabtech.htufiles.preview/upload_picker", "readStore", map("name", "example"));
    call(activity, "com.example.vaultapp/secure_session_v1", "saveLogin", map("origin", "https://files.example.com", "email", "a@example.com", "password", "secret"));
    call(activity, "com.halabtech.htufiles/authenticated_source_v1", "fingerprintStatus", map("session", "unknown"));
    call(activity, "com.halabtech.htufiles/server_preference_v1", "write",
        map("origin", "https://files.example.com", "accountId", "7", "serverId", "server2"));
    call(activity, "com.halabtech.htufiles/appearance_v1", "read", Collections.emptyMap());
    call(activity, "com.halabtech.htufiles/secure_messages_v1", "readPending",
        map("origin", "https://files.example.com", "accountId", "7"));
    call(activity, "plugins.flutter.io/firebase_core", "Firebase#initializeApp",
        map("appName", "[DEFAULT]", "options", map("apiKey", "key", "appId", "1:2:android:3")));
    call(activity, "flutter/restoration", "get", null);
    call(activity, "flutter/localization", "Localization.getStringResource", map("key", "app_name"));
  }

  static void call(MainActivity activity, String channel, String method, Object args) {
    Reply reply = new Reply();
    activity.engine.invokeFromDart(channel, method, args, reply);
    reply.await();
    // Checks in order: a zero count means no reply arrived, then notImplemented, then an error
    // code if one is set; byte arrays are printed element by element instead of as an array
    // reference.
    String answer = reply.count == 0 ? "(no reply)" : reply.notImplemented ? "notImplemented"
        : reply.code != null ? "error " + reply.code + ": " + reply.message
        : reply.value instanceof byte[] ? Arrays.toString((byte[]) reply.value) : String.valueOf(reply.value);
    System.out.println(channel + " " + method + " " + args + "\n  -> " + answer);
  }

  static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    // Even positions are keys cast to String and the position after each is its value; with an odd
    // number of arguments, pairs[i + 1] runs past the end and throws.
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }
}
