/*
 * Robolectric tests that drive MainActivity's authenticated-source channel end to end. A lease is
 * taken from the shared session pool, a pick is answered by handing a result to the shadow
 * activity, inspect claims the grant, fingerprint steps scan or verify in chunks, and remove
 * releases the grant. The Docs provider serves one temp file for every picked URI. start() wipes
 * keystore aliases, the static picker state and the registry before each test, because these
 * statics outlive any one activity. Other tests call LedgerStore size caps, the keystore-backed
 * ledger cipher, its key limits and LargeManifestState validation directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.halabtech.htufiles.preview.MainActivity;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The authenticated-source channel, its encrypted ledger and the large-file manifest. */
@RunWith(RobolectricTestRunner.class)
public class SourcePickerTest {
  static final String CHANNEL = "com.halabtech.htufiles/authenticated_source_v1";
  static final String DOC = "content://b.docs/doc";
  /**
   * 1 << 20 is 1,048,576; it is computed as an int and then widened to long.
   */
  static final long MIB = 1 << 20;
  /**
   * Static because Robolectric creates the provider instance, and that instance must reach the
   * file the test wrote.
   */
  static File doc;

  ActivityController<MainActivity> controller;
  MainActivity activity;
  SourcePicker picker;
  String lease;

  /** Plays the picked document's provider over one temp file. */
  public static final class Docs extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Every URI and mode open the same file read-only; the other methods return null or zero.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(doc, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    // Deletes every alias, so keys created by an earlier test cannot satisfy or fill the key
    // limits checked here.
    for (String alias : java.util.Collections.list(keys.aliases())) keys.deleteEntry(alias);
    doc = File.createTempFile("bdoc", ".bin");
    // 9 MiB + 5 bytes: with the 4 MiB steps seen in the fingerprint test, the scan stops at 4 MiB,
    // 8 MiB and then the full length, so the last chunk is 1 MiB + 5 bytes.
    write(doc, 9 * MIB + 5, (byte) 7);
    // These statics persist across tests in the same JVM, so they are reset before the activity
    // registers its plugins.
    SourcePicker.activePicker = null;
    SourcePicker.pendingPick = null;
    SourcePicker.fingerprintOperation.set(null);
    SourcePicker.pickInProgress.set(false);
    SourcePicker.pickBlocked.set(false);
    SourcePicker.lastLeaseId = null;
    SourceRegistry.modified.clear();
    // Registers the provider under the authority that DOC names, before the activity starts.
    Robolectric.setupContentProvider(Docs.class, "b.docs");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The picker is the second registered plugin; the cast depends on that registration order.
    picker = (SourcePicker) activity.plugins.get(1);
    SourceSessionManager pool = Pools.sharedPool;
    // The account name gets nanoTime appended so each run is a fresh identity; the lease is bound
    // to the pool's current sequence.
    lease = pool.createSession(pool.sequence, "https://b.example", "acct-" + System.nanoTime()).id;
  }

  static void write(File file, long size, byte fill) throws Exception {
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.setLength(size);
      byte[] block = new byte[(int) MIB];
      java.util.Arrays.fill(block, fill);
      // Writes whole MiB blocks plus a short tail: for 9 MiB + 5 that is nine full writes and one
      // 5-byte write.
      for (long at = 0; at < size; at += MIB) out.write(block, 0, (int) Math.min(MIB, size - at));
    }
  }

  Reply send(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
    // last key.
    for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
    Reply reply = new Reply();
    activity.engine.invokeFromDart(CHANNEL, method, args, reply);
    // await() pumps the main looper for up to ten seconds, so a count of 0 afterwards means no
    // reply came.
    return reply.await();
  }

  /** Picks DOC through the system picker (played by the test) and claims it with inspect. */
  Map<?, ?> pickAndInspect() {
    // A count of 1 means the pick call is answered right away, before any picker result exists.
    assertEquals(1, send("pick", "lease", lease).count);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    // The flags 0x41 are the ones every accepted result here uses; the five-minute test shows that
    // flag 1 alone is dropped.
    Intent data = new Intent().setData(Uri.parse(DOC)).addFlags(0x41);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    Reply inspect = send("inspect", "lease", lease);
    assertNull(inspect.code);
    return (Map<?, ?>) inspect.value;
  }

  boolean granted() {
    // Any persisted URI permission counts; tests use it to see whether the grant was taken or
    // released.
    return !activity.getContentResolver().getPersistedUriPermissions().isEmpty();
  }

  Reply secure(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
    Reply reply = new Reply();
    activity.engine.invokeFromDart("com.example.vaultapp/secure_session_v1", method, args, reply);
    return reply.await();
  }

  @Test
  public void pickInspectAndRemoveThroughTheChannel() throws Exception {
    // The lease comes from the secure session channel, for the saved session's account.
    String origin = "https://b.example";
    assertNull(secure("saveSession", "origin", origin, "token", "t0k", "accountEmail", "me@b.example").code);
    // Once a session is saved, the lease made in start() is refused.
    assertEquals("source_unavailable", send("inspect", "lease", lease).code);
    Object[] bind = {"origin", origin, "accountId", "7", "accountEmail", "me@b.example", "token", "t0k"};
    // bindSourceOwner checks the origin, email and token against the saved session and returns a
    // new lease id.
    lease = (String) secure("bindSourceOwner", bind).value;
    // The picker covers the activity: the pause retires the lease, but the grant it returns is kept
    // for the same account and claimed under a new lease.
    assertEquals(1, send("pick", "lease", lease).count);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    // Pausing between launch and result mirrors the system picker covering the activity.
    controller.pause();
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)).addFlags(0x41));
    controller.resume();
    assertEquals("source_unavailable", send("inspect", "lease", lease).code);
    // A fresh lease for the same account claims the grant kept from the paused pick.
    lease = (String) secure("bindSourceOwner", bind).value;
    Map<?, ?> source = (Map<?, ?>) send("inspect", "lease", lease).value;
    String sourceId = (String) source.get("sourceId");
    // A source id is 64 lowercase hex characters.
    assertTrue(sourceId.matches("[a-f0-9]{64}"));
    assertEquals(doc.length(), source.get("bytes"));
    assertTrue(granted());
    byte[] ledger = java.nio.file.Files.readAllBytes(new File(activity.getNoBackupFilesDir(), "saf_ledger_v3.bin").toPath());
    assertArrayEquals(new byte[] {0x48, 0x53, 0x41, 3}, java.util.Arrays.copyOf(ledger, 4));
    // The ledger starts with a fixed four-byte header, and the document URI does not appear in it
    // as plain text.
    assertFalse(new String(ledger, "ISO-8859-1").contains(DOC));
    // Without a new grant, inspect finds the saved source again.
    assertEquals(sourceId, ((Map<?, ?>) send("inspect", "lease", lease).value).get("sourceId"));

    // remove releases the persisted permission; a later inspect succeeds with a null value,
    // meaning no source and no error.
    assertEquals(1, send("remove", "lease", lease).count);
    assertFalse(granted());
    Reply after = send("inspect", "lease", lease);
    assertNull(after.code);
    assertNull(after.value);
  }

  @Test
  public void badCallsAnswerSourceUnavailableOrNotImplemented() {
    assertTrue(send("open", "lease", lease).notImplemented);
    assertEquals("source_unavailable", send("inspect", "lease", lease, "extra", 1).code);
    assertEquals("source_unavailable", send("inspect", "lease", "abc").code);
    // replace(char, char) swaps every occurrence of the first character, which still yields a
    // different, well-formed lease string.
    assertEquals("source_unavailable", send("inspect", "lease", lease.replace(lease.charAt(0), lease.charAt(0) == 'a' ? 'b' : 'a')).code);
    assertEquals("source_unavailable", send("fingerprintStatus", "lease", lease, "sourceId", "XYZ").code);
    assertEquals(1, send("cancelPick", "lease", lease).count);
    // A pick that no provider serves fails its claim and leaves no grant behind.
    send("pick", "lease", lease);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/doc")).addFlags(0x41));
    assertEquals("source_unavailable", send("inspect", "lease", lease).code);
    assertFalse(granted());
  }

  @Test
  public void pausingTheActivityDeauthenticatesAndRetiresTheLease() {
    SourceSessionManager pool = Pools.sharedPool;
    assertTrue(pool.authenticated);
    long sequence = pool.sequence;
    controller.pause();
    assertFalse(pool.authenticated);
    // Each pause advances the sequence by one, and that retires every lease bound to the earlier
    // sequence.
    assertEquals(sequence + 1, pool.sequence);
    controller.resume();
    assertTrue(pool.authenticated);
    assertEquals("source_unavailable", send("inspect", "lease", lease).code);
    // A new lease for the same identity keeps the counter; another identity advances it.
    long counter = pool.counter;
    pool.createSession(pool.sequence, "https://b.example", "other");
    // A new identity advances the counter once; repeating it leaves the counter unchanged.
    assertEquals(counter + 1, pool.counter);
    pool.createSession(pool.sequence, "https://b.example", "other");
    assertEquals(counter + 1, pool.counter);
  }

  @Test
  public void aPickedGrantExpiresAfterFiveMinutes() {
    send("pick", "lease", lease);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // A result without the persistable grant is dropped.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)).addFlags(1));
    assertNull(SourcePicker.pendingPick);
    send("pick", "lease", lease);
    started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)).addFlags(0x41));
    assertEquals(DOC, ((Intent) SourcePicker.pendingPick.payload).getDataString());
    // Advancing the clock five minutes runs the expiry on the main looper, so the pending pick
    // clears and inspect finds nothing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertNull(SourcePicker.pendingPick);
    assertNull(send("inspect", "lease", lease).value);
    // A cancelled pick ignores its late result.
    send("pick", "lease", lease);
    started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, send("cancelPick", "lease", lease).count);
    // This result arrives after cancelPick and is ignored.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)).addFlags(0x41));
    assertNull(SourcePicker.pendingPick);
  }

  @Test
  public void fingerprintScansInChunksThenVerifies() {
    String sourceId = (String) pickAndInspect().get("sourceId");
    // Operation ids are 64 hex characters; here "ab" is repeated 32 times.
    String op = "ab".repeat(32);
    Map<?, ?> begun = (Map<?, ?>) send("beginFingerprint", "lease", lease, "sourceId", sourceId, "operationId", op, "mode", "scan").value;
    assertEquals(0L, begun.get("processed"));
    // Expected progress after each step: 4 MiB, 8 MiB, then the full 9 MiB + 5 length. complete is
    // true only on the last step.
    long[] expected = {4 * MIB, 8 * MIB, doc.length()};
    for (long processed : expected) {
      Map<?, ?> step = (Map<?, ?>) send("fingerprintStep", "lease", lease, "sourceId", sourceId, "operationId", op).value;
      assertEquals(processed, step.get("processed"));
      assertEquals("scan", step.get("mode"));
      assertEquals(processed == doc.length(), step.get("complete"));
    }
    Map<?, ?> status = (Map<?, ?>) send("fingerprintStatus", "lease", lease, "sourceId", sourceId).value;
    assertEquals(doc.length(), status.get("scanned"));
    assertEquals(true, status.get("complete"));

    String verify = "cd".repeat(32);
    send("beginFingerprint", "lease", lease, "sourceId", sourceId, "operationId", verify, "mode", "verify");
    Map<?, ?> step = null;
    for (int i = 0; i < 3; i++) step = (Map<?, ?>) send("fingerprintStep", "lease", lease, "sourceId", sourceId, "operationId", verify).value;
    assertEquals(true, step.get("complete"));
    assertEquals("verify", step.get("mode"));
    // The operation ended with its last step.
    assertEquals("source_unavailable", send("fingerprintStep", "lease", lease, "sourceId", sourceId, "operationId", verify).code);

    send("remove", "lease", lease);
    // remove also deletes the checkpoint and digest files kept for the source.
    for (String name : activity.getNoBackupFilesDir().list()) assertFalse(name, name.matches("large_(checkpoint|digests)_.*"));
  }

  @Test
  public void verifyFindsAChangedChunkAndCancelStopsAnOperation() throws Exception {
    String sourceId = (String) pickAndInspect().get("sourceId");
    String op = "01".repeat(32);
    send("beginFingerprint", "lease", lease, "sourceId", sourceId, "operationId", op, "mode", "scan");
    assertNull(send("cancelFingerprint", "lease", lease, "sourceId", sourceId, "operationId", op).value);
    assertEquals("source_unavailable", send("fingerprintStep", "lease", lease, "sourceId", sourceId, "operationId", op).code);
    // A cancelled id cannot begin again.
    assertEquals("source_unavailable", send("beginFingerprint", "lease", lease, "sourceId", sourceId, "operationId", op, "mode", "scan").code);

    String scan = "02".repeat(32);
    send("beginFingerprint", "lease", lease, "sourceId", sourceId, "operationId", scan, "mode", "scan");
    for (int i = 0; i < 3; i++) send("fingerprintStep", "lease", lease, "sourceId", sourceId, "operationId", scan);
    try (RandomAccessFile out = new RandomAccessFile(doc, "rw")) {
      // Offset 5 MiB lies in the second chunk (4 to 8 MiB). The first verify step over 0 to 4 MiB
      // still passes, and the second fails.
      out.seek(5 * MIB);
      out.write(9);
    }
    String verify = "03".repeat(32);
    send("beginFingerprint", "lease", lease, "sourceId", sourceId, "operationId", verify, "mode", "verify");
    assertEquals(false, ((Map<?, ?>) send("fingerprintStep", "lease", lease, "sourceId", sourceId, "operationId", verify).value).get("complete"));
    assertEquals("source_unavailable", send("fingerprintStep", "lease", lease, "sourceId", sourceId, "operationId", verify).code);
    // The saved source is now marked changed: it is refused until it is removed.
    assertEquals("source_unavailable", send("fingerprintStatus", "lease", lease, "sourceId", sourceId).code);
    assertEquals("source_unavailable", send("inspect", "lease", lease).code);
    assertEquals(1, send("remove", "lease", lease).count);
    assertNull(send("inspect", "lease", lease).value);
  }

  @Test
  public void the129thOperationIdOfALeaseIsRefused() {
    String sourceId = "ee".repeat(32);
    for (int i = 0; i < 128; i++) {
      // "%064x" zero-pads i to the 64-hex-digit id format. 128 distinct ids are accepted.
      assertEquals(1, send("cancelFingerprint", "lease", lease, "sourceId", sourceId, "operationId", String.format("%064x", i)).count);
    }
    // Repeating id 5 is accepted because it is already counted; the new id 128 would be the 129th
    // distinct id.
    assertEquals(1, send("cancelFingerprint", "lease", lease, "sourceId", sourceId, "operationId", String.format("%064x", 5)).count);
    assertEquals("source_unavailable", send("cancelFingerprint", "lease", lease, "sourceId", sourceId, "operationId", String.format("%064x", 128)).code);
  }

  /** Runs work off the main thread, as the keystore requires. */
  static <T> T background(Callable<T> work) throws Exception {
    // A new executor on each call. get() wraps failures in ExecutionException, which the tests
    // unwrap with getCause.
    return Executors.newSingleThreadExecutor().submit(work).get();
  }

  @Test
  public void ledgerStoresCapWritesAndReadBack() throws Exception {
    LedgerStore ledger = new LedgerStore(activity);
    assertNull(ledger.readFile());
    byte[] full = new byte[1 << 20];
    full[7] = 1;
    ledger.writeAtomically(full);
    assertArrayEquals(full, ledger.readFile());
    try {
      // The default ledger holds exactly 1 MiB; one more byte throws, and the earlier content
      // stays readable.
      ledger.writeAtomically(new byte[(1 << 20) + 1]);
      fail();
    } catch (IllegalStateException expected) {
    }
    assertArrayEquals(full, ledger.readFile());
    // A store created with a name has a cap of 4096 bytes instead.
    LedgerStore checkpoint = new LedgerStore(activity, "x");
    checkpoint.writeAtomically(new byte[4096]);
    try {
      checkpoint.writeAtomically(new byte[4097]);
      fail();
    } catch (IllegalStateException expected) {
    }
    assertEquals(4096, checkpoint.readFile().length);
  }

  @Test
  public void ledgerCipherRoundTripsAndRejectsOtherData() throws Exception {
    BackgroundMessageHandler ledger = (BackgroundMessageHandler) SharedUtils.createLedgerSource(activity,
        new AppIdentity("o", "a", SourceSessionManager.SESSION_TAG), new android.os.CancellationSignal(),
        new LeaseGuardFactory(null, Pools.sharedPool)).secondary;
    // With the key reset, decrypting yields an empty LeaseTable rather than an error.
    new KeystoreKeyProvider(activity).reset();
    assertEquals(new LeaseTable(), background(() -> BackgroundMessageHandler.decryptPayload(ledger)));
    LeaseTable table = new LeaseTable(java.util.Collections.singletonList(new DeclaredPair(DOC, true, HeldState.HELD)),
        java.util.Collections.singletonList(new TransferItem(new StoreConfig(new AppIdentity("o", "a", "s"), "aa"), DOC, TransferStatus.LARGE_HELD, new StoreCallback(3))));
    background(() -> {
      BackgroundMessageHandler.encryptPayload(ledger, table);
      return null;
    });
    assertEquals(table, background(() -> BackgroundMessageHandler.decryptPayload(ledger)));
    // Changing extra makes a later decrypt fail its tag check, so data written under one extra
    // value cannot be read under another.
    ledger.extra = "other:saf-ledger:v3".getBytes("UTF-8");
    try {
      background(() -> BackgroundMessageHandler.decryptPayload(ledger));
      fail();
    } catch (java.util.concurrent.ExecutionException e) {
      assertTrue(e.getCause() instanceof javax.crypto.AEADBadTagException);
    }
    // The keystore is refused on the main thread and while the device is locked.
    KeystoreKeyProvider keys = new KeystoreKeyProvider(activity, "t");
    try {
      // The test thread is the main thread and the device is still unlocked, so this refusal comes
      // from the thread check.
      keys.enforceUnlocked();
      fail();
    } catch (IllegalStateException expected) {
    }
    // At most 64 large-manifest keys exist at once.
    for (int i = 0; i < 64; i++) {
      KeystoreKeyProvider key = new KeystoreKeyProvider(activity, "q" + i);
      background(() -> key.getOrCreateKey(true));
    }
    try {
      // 64 "q" keys already exist, so a 65th key of this kind is refused.
      background(() -> keys.getOrCreateKey(true));
      fail();
    } catch (java.util.concurrent.ExecutionException e) {
      assertTrue(e.getCause() instanceof IllegalStateException);
    }
    keys.reset();
    // Removing one "q" key frees a slot, so key "t" can be created again.
    new KeystoreKeyProvider(activity, "q0").reset();
    background(() -> keys.getOrCreateKey(true));
    keys.reset();
    // Once the device is locked, key creation fails even off the main thread.
    shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setIsDeviceLocked(true);
    try {
      background(() -> keys.getOrCreateKey(true));
      fail();
    } catch (java.util.concurrent.ExecutionException e) {
      assertTrue(e.getCause() instanceof IllegalStateException);
    }
  }

  @Test
  public void manifestStateKeepsOffsetAndReadyConsistent() {
    StoreConfig config = new StoreConfig(new AppIdentity("o", "a", "s"), "aa");
    StoreCallback tenMib = new StoreCallback(10 * MIB);
    LargeManifestState scanning = new LargeManifestState(config, tenMib, "n", 2, "k", ManifestState.SCANNING);
    // toString shows only the state and hides the other fields.
    assertEquals("LargeManifestState(SCANNING, redacted)", scanning.toString());
    LargeManifestState ready = LargeManifestState.copy(scanning, 3, null, ManifestState.READY, 16);
    // copy with a null key keeps the original key.
    assertEquals("k", ready.key);
    assertNotEquals(scanning, ready);
    // Each bad case changes only the count, the state or the name, which is blank here; all are
    // rejected as INVALID.
    for (Runnable bad : new Runnable[] {
        () -> new LargeManifestState(config, tenMib, "n", 3, "k", ManifestState.SCANNING),
        () -> new LargeManifestState(config, tenMib, "n", 2, "k", ManifestState.READY),
        () -> new LargeManifestState(config, tenMib, "n", 4, "k", ManifestState.CHANGED),
        () -> new LargeManifestState(config, tenMib, " ", 0, "k", ManifestState.SCANNING)}) {
      try {
        bad.run();
        fail();
      } catch (StoreFailure expected) {
        assertEquals(StatusCode.INVALID, expected.status);
      }
    }
    // CHANGED with a count of 1 is accepted.
    new LargeManifestState(config, tenMib, "n", 1, "k", ManifestState.CHANGED);
  }
}
