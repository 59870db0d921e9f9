package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.halabtech.htufiles.preview.MainActivity;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import loopback.UploadServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The upload picker channel, driven from MainActivity with the Dart side played by the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadPickerTest {
  /**
   * The channel name must match the one the plugin registers on the engine, or invokeFromDart
   * reaches no handler.
   */
  static final String CHANNEL = "com.halabtech.htufiles.preview/upload_picker";
  static UploadServer server;
  static File doc;
  /**
   * When set, the provider's query blocks on this latch, which simulates a slow provider; it is
   * volatile because the query runs off the test thread.
   */
  static volatile CountDownLatch hold;

  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * The plugin is read from the activity's plugin list, so its fields such as uploadId and probeId
   * can be checked directly.
   */
  UploadPickerPlugin plugin;

  /** Plays the document's provider: one temp file, its name, size and type. */
  public static final class Docs extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort, CancellationSignal signal) {
      // A cancel on the signal counts the latch down, so a waiting query stops as soon as the
      // caller cancels, and then throwIfCanceled ends the query with a cancellation exception.
      if (hold != null) {
        signal.setOnCancelListener(() -> hold.countDown());
        try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        signal.throwIfCanceled();
      }
      // The cursor offers only display name and size, one row, taken from the current temp file
      // whatever the URI is.
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {doc.getName(), doc.length()});
      return cursor;
    }

    /**
     * The five-argument query delegates with a null cancellation signal.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return query(uri, p, s, a, o, null); }
    /**
     * The MIME type is decided only by the file name: names ending in ".png" are image/png and
     * everything else is application/octet-stream.
     */
    @Override public String getType(Uri uri) { return doc.getName().endsWith(".png") ? "image/png" : "application/octet-stream"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(doc, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void start() throws Exception {
    // The server is created once and reused across tests; trust() runs before each test, and the
    // system property points the plugin's dropbox host at the loopback server.
    if (server == null) server = new UploadServer();
    server.trust();
    System.setProperty("upload.dropbox.host", server.host());
    UploadPickerPlugin.uploadActive.set(false);
    UploadPickerPlugin.activeTaskCount.set(0);
    UploadPickerPlugin.pickerOwner.set(null);
    // The request code counter is put back to its starting value, so started pick requests are
    // numbered the same way in every test.
    UploadPickerPlugin.requestCodeCounter.set(4100);
    UploadPickerPlugin.current = null;
    hold = null;
    Robolectric.setupContentProvider(Docs.class, "test.docs");
    // setup() runs the activity through create, start and resume, so the plugins are registered
    // before any call is sent.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    plugin = (UploadPickerPlugin) activity.plugins.get(0);
  }

  @AfterClass
  public static void stop() {
    if (server != null) server.stop();
    server = null;
  }

  Reply send(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    // Arguments come as alternating key and value, e.g. send("probeStep", "id", id) gives {id=id};
    // keys must be Strings and an odd count fails with an index error.
    for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
    Reply reply = new Reply();
    activity.engine.invokeFromDart(CHANNEL, method, args, reply);
    return reply;
  }

  Reply call(String method, Object... keyValues) {
    return send(method, keyValues).await();
  }

  static byte[] bytes(int size, int seed) {
    byte[] data = new byte[size];
    for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed + (i >> 9));
    return data;
  }

  /** Plays the system picker returning a document with these bytes; answers the pick's reply. */
  Reply pick(String method, String name, byte[] content, int resultCode) throws Exception {
    // Each pick writes a fresh temp file under the chosen name, so the provider serves this
    // content and name for the rest of the test.
    doc = new File(Files.createTempDirectory("doc").toFile(), name);
    Files.write(doc.toPath(), content);
    Reply reply = send(method);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    // The result hands back a content URI under the test.docs authority that Docs was registered
    // with, plus a read grant flag.
    shadowOf(activity).receiveResult(started.intent, resultCode, new Intent()
        .setData(Uri.parse("content://test.docs/" + name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    return reply.await();
  }

  String pickId(String method, byte[] content) throws Exception {
    // Picks a document called doc.bin with the given bytes and returns only the id from the answer
    // map.
    return (String) ((Map<?, ?>) pick(method, "doc.bin", content, Activity.RESULT_OK).value).get("id");
  }

  String googleSession(int size) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(server.url("/upload/drive/v3/files?uploadType=resumable")).openConnection();
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Authorization", "Bearer " + server.token);
    // The server is told the total length before the session starts; the Location header it sends
    // back is the session URL that uploads go to.
    conn.setRequestProperty("X-Upload-Content-Length", String.valueOf(size));
    conn.setDoOutput(true);
    conn.getOutputStream().close();
    assertEquals(200, conn.getResponseCode());
    return conn.getHeaderField("Location");
  }

  @Test
  public void pickAnswersTheSelectionAndLeavesTheUploadState() throws Exception {
    // The answer map gives name, size as a Long, provider type and the id the plugin now holds as
    // uploadId.
    Map<?, ?> picked = (Map<?, ?>) pick("pickMetadata", "report.pdf", bytes(5000, 1), Activity.RESULT_OK).value;
    assertEquals("report.pdf", picked.get("name"));
    assertEquals(5000L, picked.get("size"));
    assertEquals("application/octet-stream", picked.get("type"));
    assertEquals(plugin.uploadId, picked.get("id"));
    // After the pick, the upload offset equals the document size, the probe id stays null and the
    // picker owner is released.
    assertEquals(5000L, plugin.uploadOffset);
    assertNull(plugin.probeId);
    assertNull(UploadPickerPlugin.pickerOwner.get());
    // A canceled pick answers with a null value rather than an error code.
    assertNull(pick("pickMetadata", "x.bin", bytes(10, 1), Activity.RESULT_CANCELED).value);
  }

  @Test
  public void secondPickIsBusyAndTheTimeoutAnswersUnavailable() throws Exception {
    hold = new CountDownLatch(1);
    doc = new File(Files.createTempDirectory("doc").toFile(), "slow.bin");
    Files.write(doc.toPath(), bytes(10, 1));
    Reply first = send("pickMetadata");
    // While the first pick is still pending, any second pick is answered "busy" at once.
    assertEquals("busy", call("pickReadable").code);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.docs/slow.bin")));
    // Advancing the main looper by 15 seconds passes the plugin's picker timeout while the
    // provider query is still blocked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    first.await();
    assertEquals("Picker interrupted or unavailable", first.message);
    assertNull(plugin.uploadId);
    long end = System.currentTimeMillis() + 5000;
    while (UploadPickerPlugin.uploadActive.get() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, UploadPickerPlugin.activeTaskCount.get());
    hold = null;
    // With the latch cleared, a new pick succeeds, which shows that the timed-out pick left no
    // owner or task count behind.
    assertEquals(3L, ((Map<?, ?>) pick("pickMetadata", "abc.bin", bytes(3, 1), Activity.RESULT_OK).value).get("size"));
  }

  @Test
  public void probeStepsUntilCompleteAndCancelProbeReleasesTheSelection() throws Exception {
    // 2 MiB plus 1000, that is 2,098,152 bytes, so the probe has to take several steps before it
    // completes.
    int size = 2 * (1 << 20) + 1000;
    String id = pickId("pickReadable", bytes(size, 2));
    assertEquals(id, plugin.probeId);
    // A step for an id other than the current probe is answered "unavailable".
    assertEquals("unavailable", call("probeStep", "id", "stale").code);
    Map<?, ?> step;
    long last = 0;
    do {
      // Each step must report a larger checked count than the last, against the full size as
      // total, until complete is true with checked equal to the size.
      step = (Map<?, ?>) call("probeStep", "id", id).value;
      assertTrue((Long) step.get("checked") > last);
      last = (Long) step.get("checked");
      assertEquals((long) size, step.get("total"));
    } while (!(Boolean) step.get("complete"));
    assertEquals((long) size, last);
    // A finished probe drops its read task and keeps the selection as the upload id.
    assertNull(plugin.readTask);
    assertEquals(id, plugin.uploadId);

    String second = pickId("pickReadable", bytes(100, 3));
    CountDownLatch gate = new CountDownLatch(1);
    try {
      while (true) UploadPickerPlugin.fileExecutor.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) { } });
    } catch (RejectedExecutionException full) {
    }
    Reply cancel = call("cancelProbe", "id", second);
    gate.countDown();
    assertNull(cancel.code);
    // Even with the close rejected, the cancel is answered exactly once with no error code and the
    // selection is cleared.
    assertEquals("a rejected close still ends the cleanup", 1, cancel.count);
    assertNull(plugin.uploadId);
    // Once the probe has been cancelled, its id no longer refers to a selection and any upload
    // using it is "unavailable".
    assertEquals("unavailable", call("uploadSupportImage", "id", second, "url", server.url("/api/support/attachment?conversation_id=4"), "token", server.token).code);
  }

  @Test
  public void googleUploadSendsEveryChunkAndPauseHoldsIt() throws Exception {
    byte[] content = bytes(600_000, 4);
    String id = pickId("pickMetadata", content);
    String session = googleSession(content.length);
    // Pausing before the upload starts means no chunk is sent: after 700 ms there is no answer and
    // no stored file.
    call("pauseUpload");
    Reply upload = send("uploadToGoogle", "id", id, "uploadUrl", session, "chunkSize", 262144);
    Thread.sleep(700);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, upload.count);
    // Adding 10, the length of "upload_id=", to that string's index skips past it to the session
    // id, which is the key the server stores the file under.
    String uploadId = session.substring(session.indexOf("upload_id=") + 10);
    assertNull(server.files.get(uploadId));
    call("resumeUpload");
    assertEquals("600000", ((Map<?, ?>) upload.await().value).get("body"));
    assertArrayEquals(content, server.files.get(uploadId));
    // With 262,144-byte chunks, 600,000 bytes go out as 0-262143, 262144-524287 and 524288-599999;
    // the log line checks the middle chunk's range.
    assertTrue(server.log.contains("PUT /upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId + " bytes 262144-524287/600000"));
    // A URL that is not on the loopback session host is refused with "unavailable" before any
    // bytes are sent.
    assertEquals("unavailable", call("uploadToGoogle", "id", id, "uploadUrl", "https://example.com/upload", "chunkSize", 262144).code);
  }

  @Test
  public void cancelEndsAGoogleUploadUntilTheControlsAreReset() throws Exception {
    byte[] content = bytes(300_000, 5);
    String id = pickId("pickMetadata", content);
    String session = googleSession(content.length);
    call("pauseUpload");
    Reply upload = send("uploadToGoogle", "id", id, "uploadUrl", session, "chunkSize", 262144);
    // Cancel ends the paused upload with "incomplete", and later uploads keep failing the same way
    // until resetUploadControls clears the cancel.
    call("cancelUpload");
    assertEquals("incomplete", upload.await().code);
    assertEquals("incomplete", call("uploadToGoogle", "id", id, "uploadUrl", session, "chunkSize", 262144).code);
    call("resetUploadControls");
    assertEquals("300000", ((Map<?, ?>) call("uploadToGoogle", "id", id, "uploadUrl", session, "chunkSize", 262144).await().value).get("body"));
  }

  @Test
  public void googleChunkRetriesAfterAFailureAndStopsOnAMisalignedOffset() throws Exception {
    byte[] content = bytes(300_000, 6);
    String id = pickId("pickMetadata", content);
    String session = googleSession(content.length);
    server.failNext = 1;
    assertEquals("300000", ((Map<?, ?>) call("uploadToGoogle", "id", id, "uploadUrl", session, "chunkSize", 262144).await().value).get("body"));
    assertTrue(server.log.stream().anyMatch(line -> line.endsWith("bytes */300000")));

    String misaligned = googleSession(content.length);
    // The server keeps only 100,000 bytes of the first chunk, which is not the chunk boundary of
    // 262,144 the client sent, so the upload ends with "incomplete".
    server.keepNext = 100_000;
    assertEquals("incomplete", call("uploadToGoogle", "id", id, "uploadUrl", misaligned, "chunkSize", 262144).code);
  }

  @Test
  public void rangeHeaderGivesTheNextOffsetWithinTheFile() {
    // The next offset is the range end plus one, e.g. 262143 + 1 = 262144; an end that gives an
    // offset past the file size (600001), a range not starting at 0, or a missing header all give
    // null.
    assertEquals(Long.valueOf(262144), ProfileUtils.parseRangeHeader("bytes=0-262143", 600000));
    assertNull(ProfileUtils.parseRangeHeader("bytes=0-600000", 600000));
    assertNull(ProfileUtils.parseRangeHeader("bytes=5-10", 600000));
    assertNull(ProfileUtils.parseRangeHeader(null, 600000));
  }

  @Test
  public void dropboxSessionStartsAppendsAndFinishes() throws Exception {
    byte[] content = bytes(250_000, 7);
    String id = pickId("pickMetadata", content);
    // Offsets are given as Integer in some calls and Long in others, so the plugin has to accept
    // both numeric types.
    String started = (String) ((Map<?, ?>) call("uploadToDropbox", "id", id, "operation", "start", "offset", 0, "length", 100_000,
        "apiArg", "{\"close\":false}", "accessToken", server.token).value).get("body");
    String session = new org.json.JSONObject(started).getString("session_id");
    call("uploadToDropbox", "id", id, "operation", "append_v2", "offset", 100_000L, "length", 100_000,
        "apiArg", "{\"cursor\":{\"session_id\":\"" + session + "\",\"offset\":100000},\"close\":false}", "accessToken", server.token);
    String finished = (String) ((Map<?, ?>) call("uploadToDropbox", "id", id, "operation", "finish", "offset", 200_000, "length", 50_000,
        "apiArg", "{\"cursor\":{\"session_id\":\"" + session + "\",\"offset\":200000},\"commit\":{\"path\":\"/Apps/doc.bin\"}}",
        "accessToken", server.token).value).get("body");
    // Start, append and finish cover 0-99999, 100000-199999 and 200000-249999, so the committed
    // file reports the full 250,000 bytes and matches the content.
    assertEquals(250_000, new org.json.JSONObject(finished).getInt("size"));
    assertArrayEquals(content, server.files.get("/Apps/doc.bin"));
    // A wrong access token is answered "incomplete", not "unavailable".
    assertEquals("incomplete", call("uploadToDropbox", "id", id, "operation", "start", "offset", 0, "length", 10,
        "apiArg", "{}", "accessToken", "wrong-token").code);
  }

  @Test
  public void dropboxLinkAndExternalSessionReceiveTheGivenRange() throws Exception {
    byte[] content = bytes(70_000, 8);
    String id = pickId("pickMetadata", content);
    HttpURLConnection conn = (HttpURLConnection) new URL(server.url("/2/files/get_temporary_upload_link")).openConnection();
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Authorization", "Bearer " + server.token);
    conn.setDoOutput(true);
    try (OutputStream out = conn.getOutputStream()) {
      out.write("{\"commit_info\":{\"path\":\"/linked.bin\"}}".getBytes("UTF-8"));
    }
    // The temporary link is requested straight from the server with the test's own connection,
    // outside the plugin.
    String link = new org.json.JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8")).getString("link");
    assertTrue(((String) ((Map<?, ?>) call("uploadToDropboxLink", "id", id, "uploadUrl", link, "offset", 0, "length", 70_000).value).get("body")).contains("70000"));
    assertArrayEquals(content, server.files.get("/linked.bin"));

    String external = server.url("/external/s1");
    assertTrue(((String) ((Map<?, ?>) call("uploadExternal", "id", id, "uploadUrl", external, "offset", 0, "length", 40_000).value).get("body")).contains("40000"));
    // The external session receives the file as two ranges, 0-39999 and 40000-69999, and the
    // server joins them into the stored file "s1".
    call("uploadExternal", "id", id, "uploadUrl", external, "offset", 40_000, "length", 30_000);
    assertArrayEquals(content, server.files.get("s1"));
    // A plain http URL to the same host is refused as "unavailable".
    assertEquals("unavailable", call("uploadExternal", "id", id, "uploadUrl", "http://" + server.host() + "/external/s2", "offset", 0, "length", 10).code);
  }

  @Test
  public void supportImageIsUploadedAndReadBack() throws Exception {
    byte[] png = bytes(3000, 9);
    // The first eight bytes are overwritten with a fixed header, so the content passes the
    // plugin's image check, which the next test shows it otherwise fails.
    System.arraycopy(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}, 0, png, 0, 8);
    String id = (String) ((Map<?, ?>) pick("pickMetadata", "shot.png", png, Activity.RESULT_OK).value).get("id");
    Reply up = call("uploadSupportImage", "id", id, "url", server.url("/api/support/attachment?conversation_id=42"), "token", server.token);
    assertEquals(1, up.count);
    assertNull(up.code);
    // The stored name is found by matching content, because the upload answer exposes no file
    // name.
    String stored = server.files.keySet().stream().filter(k -> java.util.Arrays.equals(server.files.get(k), png)).findFirst().get();
    assertArrayEquals(png, (byte[]) call("readSupportImage", "url", server.url("/api/support/image/" + stored), "token", server.token).value);
    // A short token is refused "unavailable" before the read, and a conversation id written with a
    // leading zero makes the upload "incomplete".
    assertEquals("unavailable", call("readSupportImage", "url", server.url("/api/support/image/" + stored), "token", "short").code);
    assertEquals("incomplete", call("uploadSupportImage", "id", id, "url", server.url("/api/support/attachment?conversation_id=042"), "token", server.token).code);
  }

  @Test
  public void supportImageRejectsWhatIsNotAnImage() throws Exception {
    String id = pickId("pickMetadata", bytes(3000, 10));
    assertEquals("incomplete", call("uploadSupportImage", "id", id, "url", server.url("/api/support/attachment?conversation_id=42"), "token", server.token).code);
    assertEquals("image/webp", SharedUtils.detectImageMimeType("RIFF0000WEBPxx".getBytes("US-ASCII")));
    assertEquals("image/gif", SharedUtils.detectImageMimeType("GIF89a000000".getBytes("US-ASCII")));
    // Detection needs enough leading bytes; a five-byte prefix yields null.
    assertNull(SharedUtils.detectImageMimeType("GIF89".getBytes("US-ASCII")));
  }

  @Test
  public void articleAttachmentIsPostedAndTheServerReplyAnswered() throws Exception {
    byte[] content = bytes(20_000, 11);
    String id = pickId("pickMetadata", content);
    Map<?, ?> reply = (Map<?, ?>) call("uploadArticleAttachment", "id", id, "url", server.url("/api/articles/7/attachments"),
        "token", server.token, "provider", "https://news.example/a/7", "filename", "notes.bin").value;
    assertEquals("notes.bin", reply.get("filename"));
    // The server's reply is handed back as parsed, so the size arrives as an Integer, and the
    // provider form field reaches the server unchanged.
    assertEquals(20_000, reply.get("size"));
    assertEquals("https://news.example/a/7", server.articleFields.get("provider"));
    assertArrayEquals(content, server.files.get((String) reply.get("id")));
    // A token of 30 characters is answered "incomplete".
    assertEquals("incomplete", call("uploadArticleAttachment", "id", id, "url", server.url("/api/articles/7/attachments"),
        "token", "x".repeat(30), "provider", "p", "filename", "notes.bin").code);
  }

  @Test
  public void googleSignInAnswersTheIdTokenOrNullWhenCancelled() {
    String client = "1234-abc.apps.googleusercontent.com";
    Reply reply = send("signInWithGoogle", "clientId", client);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The sign-in is started for result under a fixed request code, and the returned account's id
    // token is the answer.
    assertEquals(47021, started.requestCode);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount("id-token-1")));
    assertEquals("id-token-1", reply.await().value);

    reply = send("signInWithGoogle", "clientId", client);
    started = shadowOf(activity).getNextStartedActivityForResult();
    // A result carrying only a status answers exactly once with a null value; a client id of the
    // wrong form is refused "unavailable".
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(12501)));
    reply.await();
    assertEquals(1, reply.count);
    assertNull(reply.value);
    assertEquals("unavailable", call("signInWithGoogle", "clientId", "not-a-client").code);
  }

  @Test
  public void browserSignInAnswersTheRedirectOrNullAfterResume() {
    Reply reply = send("beginGoogleBrowserSignIn");
    assertEquals("upload.signin-host.example", shadowOf(activity).getNextStartedActivity().getData().getHost());
    String token = "ya29." + "a".repeat(40);
    // The redirect reaches the activity as a new VIEW intent, and the access token in its query is
    // the answer.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("htufiles://google-auth?access_token=" + token)));
    assertEquals(token, reply.await().value);

    reply = send("beginGoogleBrowserSignIn");
    // Resuming with no redirect, then letting 400 ms pass on the looper, answers the pending
    // sign-in once with null.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals(1, reply.await().count);
    assertNull(reply.value);
  }

  @Test
  public void openHttpsOpensOnlyAPlainHttpsLink() {
    // Only an https link with no user info or explicit port is opened; other links are "rejected".
    assertNull(call("openHttps", "url", "https://example.com/help").code);
    assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
    assertEquals("rejected", call("openHttps", "url", "http://example.com/help").code);
    assertEquals("rejected", call("openHttps", "url", "https://user@example.com:8443/").code);
    // A stored value of 350,001 characters is refused with "bad".
    assertEquals("bad", call("writeStore", "name", "draft", "value", "x".repeat(350_001)).code);
  }
}
