package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;
import com.halabtech.htufiles.preview.MainActivity;
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The storage plugins and the system channels, each run from MainActivity through its channel. */
@RunWith(RobolectricTestRunner.class)
public class StorageChannelsTest {
  static final String SESSION = "com.example.vaultapp/secure_session_v1";
  static final String SERVER = "com.halabtech.htufiles/server_preference_v1";
  static final String APPEARANCE = "com.halabtech.htufiles/appearance_v1";
  static final String MESSAGES = "com.halabtech.htufiles/secure_messages_v1";
  static final String ORIGIN = "https://vault.example";

  MainActivity activity;
  Context context;
  KeyStore keys;

  @Before
  public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    context = activity.getApplicationContext();
  }

  Reply send(String channel, String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
    Reply reply = new Reply();
    activity.engine.invokeFromDart(channel, method, args, reply);
    return reply.await();
  }

  /** The success value, failing on an error or no reply. */
  static Object ok(Reply reply) {
    assertEquals("one reply", 1, reply.count);
    assertNull(reply.code + ": " + reply.message, reply.code);
    assertFalse(reply.notImplemented);
    return reply.value;
  }

  static Map<String, Object> map(Object... keyValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
    return map;
  }

  List<String> aliases(String prefix) throws Exception {
    List<String> found = new java.util.ArrayList<>();
    for (String alias : Collections.list(keys.aliases())) if (alias.startsWith(prefix)) found.add(alias);
    return found;
  }

  // J1: secure session vault

  @Test
  public void sessionVaultSavesReadsAndErasesAnOrigin() throws Exception {
    assertNull(ok(send(SESSION, "saveSession", "origin", ORIGIN, "token", "t-1", "accountEmail", "a@b.example", "trustedDeviceId", "dev-1")));
    assertEquals(map("token", "t-1", "accountEmail", "a@b.example"), ok(send(SESSION, "readSession", "origin", ORIGIN)));
    assertEquals("dev-1", ok(send(SESSION, "readTrustedDevice", "origin", ORIGIN, "accountEmail", "a@b.example")));
    assertNull(ok(send(SESSION, "saveLogin", "origin", ORIGIN, "email", "a@b.example", "password", "pw")));
    assertEquals(map("email", "a@b.example", "password", "pw"), ok(send(SESSION, "readLogin", "origin", ORIGIN)));

    File[] files = context.getNoBackupFilesDir().listFiles((dir, name) -> name.startsWith("secure_session_v1_"));
    assertEquals(1, files.length);
    byte[] stored = Files.readAllBytes(files[0].toPath());
    assertArrayEquals(new byte[] {'H', 'T', 'U', 1}, Arrays.copyOf(stored, 4));
    assertFalse(new String(stored, "ISO-8859-1").contains("t-1"));
    assertEquals(1, aliases("htu.secure-session.aes-gcm.v1.").size());

    assertNull(ok(send(SESSION, "eraseAll", "origin", ORIGIN)));
    assertFalse(files[0].exists());
    assertTrue(aliases("htu.secure-session.aes-gcm.v1.").isEmpty());
    assertNull(ok(send(SESSION, "readSession", "origin", ORIGIN)));
  }

  @Test
  public void sessionVaultRefusesLockedDeviceBadArgumentsAndUnknownMethods() {
    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    shadowOf(keyguard).setIsDeviceLocked(true);
    assertEquals("storage_unavailable", send(SESSION, "saveSession", "origin", ORIGIN, "token", "t", "accountEmail", "a@b.example").code);
    shadowOf(keyguard).setIsDeviceLocked(false);

    assertEquals("storage_unavailable", send(SESSION, "readSession", "origin", "http://vault.example").code);
    assertEquals("storage_unavailable", send(SESSION, "saveSession", "origin", ORIGIN, "token", "t", "accountEmail", "A@b.example").code);
    assertEquals("storage_unavailable", send(SESSION, "readSession", "origin", ORIGIN, "a", "1", "b", "2", "c", "3", "d", "4", "e", "5").code);
    assertTrue(send(SESSION, "dropEverything", "origin", ORIGIN).notImplemented);
  }

  @Test
  public void bindSourceOwnerIssuesALeaseOnlyForTheStoredSession() {
    ok(send(SESSION, "saveSession", "origin", ORIGIN, "token", "t-1", "accountEmail", "a@b.example"));
    assertEquals("storage_unavailable", send(SESSION, "bindSourceOwner", "origin", ORIGIN, "accountId", "7", "accountEmail", "a@b.example", "token", "other").code);
    String lease = (String) ok(send(SESSION, "bindSourceOwner", "origin", ORIGIN, "accountId", "7", "accountEmail", "a@b.example", "token", "t-1"));
    assertEquals(lease, Pools.sharedPool.requireSession(lease).id);
    assertNull(ok(send(SESSION, "revokeSourceOwner", "origin", ORIGIN)));
    try {
      Pools.sharedPool.requireSession(lease);
      fail("revoked lease still valid");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void sessionStateRulesRefuseMalformedJson() throws Exception {
    JSONObject state = new JSONObject("{\"version\":1,\"session\":null,\"trusted\":{}}");
    EncryptedSessionStore.validateJson(state);
    for (String bad : new String[] {"{\"version\":1,\"session\":null,\"trusted\":{},\"x\":1}", "{\"version\":2,\"session\":null,\"trusted\":{}}",
        "{\"version\":1,\"session\":{\"token\":\"t\"},\"trusted\":{}}", "{\"version\":1,\"session\":null,\"trusted\":{\"a@b\":\"\"}}",
        "{\"version\":1,\"session\":null,\"trusted\":{},\"login\":{\"email\":\"x\",\"password\":\"p\"}}"}) {
      try {
        EncryptedSessionStore.validateJson(new JSONObject(bad));
        fail("accepted " + bad);
      } catch (IllegalStateException expected) {
      }
    }
  }

  // J2: server preference per account

  @Test
  public void serverPreferenceIsStoredPerOriginAndAccount() {
    assertNull(ok(send(SERVER, "read", "origin", ORIGIN, "accountId", "42")));
    assertNull(ok(send(SERVER, "write", "origin", ORIGIN, "accountId", "42", "serverId", "server2")));
    assertEquals("server2", ok(send(SERVER, "read", "origin", ORIGIN, "accountId", "42")));
    assertNull(ok(send(SERVER, "read", "origin", ORIGIN, "accountId", "43")));
    Map<String, ?> stored = context.getSharedPreferences("server_preference_v1", 0).getAll();
    assertEquals(1, stored.size());
    assertTrue(stored.keySet().iterator().next().startsWith("scope_"));
    assertEquals("server2", stored.values().iterator().next());
  }

  @Test
  public void serverPreferenceRefusesBadOriginsAccountsIdsAndA257thScope() {
    assertEquals("preference_unavailable", send(SERVER, "write", "origin", "http://vault.example", "accountId", "42", "serverId", "server1").code);
    assertEquals("preference_unavailable", send(SERVER, "write", "origin", "https://Vault.example", "accountId", "42", "serverId", "server1").code);
    assertEquals("preference_unavailable", send(SERVER, "write", "origin", ORIGIN, "accountId", "0", "serverId", "server1").code);
    assertEquals("preference_unavailable", send(SERVER, "write", "origin", ORIGIN, "accountId", "42", "serverId", "x").code);
    assertTrue(send(SERVER, "delete", "origin", ORIGIN).notImplemented);

    assertNull(ok(send(SERVER, "write", "origin", ORIGIN, "accountId", "1", "serverId", "server1")));
    SharedPreferences.Editor editor = context.getSharedPreferences("server_preference_v1", 0).edit();
    for (int i = 0; i < 255; i++) editor.putString("scope_filler" + i, "server1");
    editor.commit();
    assertEquals("preference_unavailable", send(SERVER, "write", "origin", ORIGIN, "accountId", "2", "serverId", "server1").code);
    assertNull(ok(send(SERVER, "write", "origin", ORIGIN, "accountId", "1", "serverId", "server3")));
  }

  // J3: appearance preferences

  @Test
  public void appearanceWritesAndReadsLocaleThemeAndHaptics() {
    assertEquals(map("locale", null, "theme", null), ok(send(APPEARANCE, "read")));
    assertNull(ok(send(APPEARANCE, "write", "locale", "ar", "theme", "dark", "haptics", true)));
    assertEquals(map("locale", "ar", "theme", "dark", "haptics", true), ok(send(APPEARANCE, "read")));
    // A value of the wrong type is ignored; an unsupported one fails the whole write.
    assertNull(ok(send(APPEARANCE, "write", "locale", 5, "theme", "light")));
    assertEquals("appearance_unavailable", send(APPEARANCE, "write", "theme", "neon", "haptics", false).code);
    assertEquals(map("locale", "ar", "theme", "light", "haptics", true), ok(send(APPEARANCE, "read")));
    assertEquals("ar", context.getSharedPreferences("appearance_v1", 0).getString("locale", null));
  }

  // J4: secure message outbox record

  static JSONObject record(String state) throws Exception {
    return new JSONObject().put("version", 1).put("origin", ORIGIN).put("accountId", "42").put("originalSenderRole", "user")
        .put("fileId", 9).put("message", "hello\nworld").put("isInternal", false).put("key", "k-1").put("state", state);
  }

  static JSONObject receipt() throws Exception {
    return new JSONObject().put("id", 1001).put("fileId", 9).put("senderId", "42").put("senderRole", "user")
        .put("message", "hello\nworld").put("isInternal", false).put("createdAt", "2026-12-16T19:00:00.000Z");
  }

  Reply swap(Object expected, Object next) {
    return send(MESSAGES, "compareAndSwap", "origin", ORIGIN, "accountId", "42",
        "expected", expected == null ? null : expected.toString(), "next", next == null ? null : next.toString());
  }

  @Test
  public void messageRecordMovesFromNoneToPendingToConfirmedToNone() throws Exception {
    assertNull(ok(send(MESSAGES, "readPending", "origin", ORIGIN, "accountId", "42")));
    JSONObject pending = record("pending");
    assertNull(ok(swap(null, pending)));
    String read = (String) ok(send(MESSAGES, "readPending", "origin", ORIGIN, "accountId", "42"));
    assertEquals(JsonHelpers.canonicalize(pending), read);
    assertTrue(read.startsWith("{\"accountId\":\"42\",\"fileId\":9,"));

    JSONObject confirmed = record("confirmed").put("receipt", receipt());
    assertNull(ok(swap(new JSONObject(read), confirmed)));
    assertNull(ok(swap(confirmed, null)));
    assertNull(ok(send(MESSAGES, "readPending", "origin", ORIGIN, "accountId", "42")));
    File[] files = context.getNoBackupFilesDir().listFiles((dir, name) -> name.startsWith("secure_messages_v1_"));
    assertArrayEquals(new byte[] {'H', 'T', 'M', 1}, Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 4));
  }

  @Test
  public void messageRecordRefusesStaleExpectationsAndBadTransitions() throws Exception {
    assertEquals("secure_messages_unavailable", swap(null, record("confirmed").put("receipt", receipt())).code);
    assertNull(ok(swap(null, record("pending"))));
    assertEquals("secure_messages_unavailable", swap(null, record("pending")).code);
    assertEquals("secure_messages_unavailable", swap(record("pending"), record("confirmed").put("message", "changed").put("receipt", receipt().put("message", "changed"))).code);
    assertNull(ok(swap(record("pending"), record("conflict"))));
    assertEquals("secure_messages_unavailable", swap(record("conflict"), record("pending")).code);
    assertNull(ok(swap(record("conflict"), null)));
    assertNull(ok(swap(null, record("pending"))));
    assertEquals("secure_messages_unavailable", send(MESSAGES, "readPending", "origin", ORIGIN + "/", "accountId", "42").code);
  }

  @Test
  public void messageRecordRulesRefuseBadTextReceiptsAndDates() throws Exception {
    SecureMessageStore store = new SecureMessageStore(context, ORIGIN, "42");
    store.validateRecord(record("confirmed").put("receipt", receipt()));
    JSONObject[] bad = {
        record("pending").put("message", "trailing \nspace"), record("pending").put("message", "bell\u0007"),
        record("pending").put("message", "lone \ud800 surrogate"), record("pending").put("key", "no spaces allowed"),
        record("pending").put("fileId", 2147483648L), record("pending").put("receipt", receipt()),
        record("confirmed").put("receipt", receipt().put("createdAt", "2026-02-30T10:00:00.000Z")),
        record("confirmed").put("receipt", receipt().put("senderId", "41")), record("pending").put("extra", 1)};
    for (JSONObject record : bad) {
      try {
        store.validateRecord(record);
        fail("accepted " + record);
      } catch (RuntimeException expected) {
      }
    }
  }

  // J5: Firebase app initialisation

  @Test
  public void coreInitializesANamedAppAndAnswersItsInfo() {
    String name = "app-" + System.nanoTime();
    Map<String, Object> options = map("apiKey", "key-1", "appId", "1:2:android:3", "projectId", "proj", "authDomain", "auth.example");
    Map<?, ?> info = (Map<?, ?>) ok(send("plugins.flutter.io/firebase_core", "Firebase#initializeApp", "appName", name, "options", options));
    assertEquals(name, info.get("name"));
    assertEquals(true, info.get("isAutomaticDataCollectionEnabled"));
    Map<?, ?> answered = (Map<?, ?>) info.get("options");
    assertEquals("key-1", answered.get("apiKey"));
    assertEquals("proj", answered.get("projectId"));
    assertEquals("auth.example", FlutterFirebasePlugin.customAuthDomain.get(name));

    Reply again = send("plugins.flutter.io/firebase_core", "Firebase#initializeApp", "appName", name, "options", options);
    assertEquals("core_unavailable", again.code);
    Reply noKey = send("plugins.flutter.io/firebase_core", "Firebase#initializeApp", "appName", name + "b", "options", map("appId", "1:2:android:3"));
    assertEquals("ApiKey must be set.", noKey.message);
  }

  // J6 and J7: restoration and locale system channels

  @Test
  public void restorationAnswersGetWithWhatPutStored() {
    Reply first = new Reply();
    activity.engine.invokeFromDart("flutter/restoration", "get", null, first);
    assertEquals(map("enabled", true, "data", null), ok(first));
    Reply put = new Reply();
    activity.engine.invokeFromDart("flutter/restoration", "put", new byte[] {1, 2, 3}, put);
    assertNull(ok(put));
    Reply second = new Reply();
    activity.engine.invokeFromDart("flutter/restoration", "get", null, second);
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) ((Map<?, ?>) ok(second)).get("data"));
  }

  @Test
  public void localeHandlerSendsConfiguredLocalesAndServesStringLookups() {
    assertEquals("setLocale", activity.engine.sentToDart.get(0).getValue().method);
    Configuration config = new Configuration();
    config.setLocales(new LocaleList(Locale.forLanguageTag("en-US"), Locale.forLanguageTag("zh-Hant-TW")));
    activity.localeHandler.updateLocales(config);
    MethodCall sent = activity.engine.sentToDart.get(activity.engine.sentToDart.size() - 1).getValue();
    assertEquals(Arrays.asList("en", "US", "", "", "zh", "TW", "Hant", ""), sent.arguments);

    assertNull(ok(send("flutter/localization", "Localization.getStringResource", "key", "no_such_string", "locale", "ar_EG")));
    assertTrue(send("flutter/localization", "Localization.other").notImplemented);
    Locale parsed = LocaleHandler.parseLocale("zh_Hant_TW");
    assertEquals(Arrays.asList("zh", "Hant", "TW"), Arrays.asList(parsed.getLanguage(), parsed.getScript(), parsed.getCountry()));
  }
}
