/*
 * Mixes static helpers: null checks and argument checks, a multipart upload of a content URI,
 * recursive JSON-to-map conversion, a small "%s" formatter, SHA-256 hex, a main-thread guard and a
 * coroutine activity check. The upload validates its inputs first, then streams the body and reads
 * back a JSON object, which toMap and fromJson turn into Java maps and lists.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import kotlin.coroutines.CoroutineContext;
import kotlin.io.ByteStreamsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Null-safe equality and argument checks. */
public final class ObjectEquality {
  private ObjectEquality() {}

  public static boolean areEqual(Object a, Object b) {
    return Equality.equal(a, b);
  }

  public static boolean equal(Object a, Object b) {
    return Equality.equal(a, b);
  }

  public static void checkNotNull(Object value) {
    if (value == null) throw new NullPointerException("null reference");
  }

  public static void checkNotEmpty(String value) {
    if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
  }

  public static void checkArgument(String message, boolean condition) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  /**
   * Uploads the picked document as an article attachment: a multipart POST of the provider and the
   * file (named filename, typed by its provider) to url with the Bearer token. Answers the server's
   * JSON object (status 200 or 201) as a map; throws on any refusal or failure.
   */
  public static Map<String, Object> uploadAttachment(Context context, Uri uri, String url, String token, String provider, String filename) throws Exception {
    URL target = ExternalUploadUrls.parse(url);
    // Token must be 20 to 4096 printable ASCII characters with no spaces. Filename must be 1 to
    // 127 characters with no quote, backslash, slash or control character, so it can sit inside
    // the quoted header. Provider may be empty, up to 4096 printable ASCII characters including
    // space.
    if (token.length() < 20 || token.length() > 4096 || !token.matches("[!-~]+")) Checks.fail("token");
    if (filename.isEmpty() || filename.length() > 127 || !filename.matches("[^\"\\\\\\p{Cntrl}/]+")) Checks.fail("filename");
    if (provider.length() > 4096 || !provider.matches("[ -~]*")) Checks.fail("provider");
    String type = context.getContentResolver().getType(uri);
    // A random UUID in the boundary makes a clash with the file's bytes practically impossible.
    String boundary = "----boundary" + UUID.randomUUID();
    HttpURLConnection conn = (HttpURLConnection) target.openConnection();
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) Checks.fail("open");
      // With redirects off, a 3xx answer is not followed and fails the status check below.
      conn.setInstanceFollowRedirects(false);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(120000);
      // Chunked streaming in 64 KiB pieces sends the file as it is read rather than buffering the
      // whole body in memory.
      conn.setChunkedStreamingMode(65536);
      conn.setRequestProperty("Authorization", "Bearer " + token);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      try (OutputStream out = conn.getOutputStream()) {
        // The body is laid out as the provider part, then the file part headers. A null content
        // type falls back to application/octet-stream.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"provider\"\r\n\r\n" + provider
            + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
            + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        byte[] buffer = new byte[65536];
        for (int n; (n = input.read(buffer)) >= 0; ) out.write(buffer, 0, n);
        // The closing boundary, with its trailing "--", ends the multipart body after the raw file
        // bytes.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      // Any status other than 200 or 201 goes to the failure path before the body is read.
      if (code != 200 && code != 201) Checks.fail("status");
      try (InputStream in = conn.getInputStream()) {
        return toMap(new JSONObject(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8)));
      }
    } finally {
      // The connection is disconnected even when opening the input stream or validation throws,
      // because the finally covers the whole try.
      conn.disconnect();
    }
  }

  static Map<String, Object> toMap(JSONObject object) throws JSONException {
    Map<String, Object> map = new LinkedHashMap<>();
    // A LinkedHashMap keeps the order in which JSONObject.keys yields the keys.
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, fromJson(object.get(key)));
    }
    return map;
  }

  static Object fromJson(Object value) throws JSONException {
    // JSONObject.NULL becomes Java null. Nested objects and arrays are converted recursively, and
    // other values such as strings, numbers and booleans pass through unchanged.
    if (value == JSONObject.NULL) return null;
    if (value instanceof JSONObject) return toMap((JSONObject) value);
    if (!(value instanceof JSONArray)) return value;
    JSONArray array = (JSONArray) value;
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
    return list;
  }

  /** Fills each "%s" with the next argument. */
  public static String format(String template, Object... args) {
    StringBuilder sb = new StringBuilder();
    int at = 0, i = 0;
    // Stops at whichever runs out first, placeholders or arguments. For example, format("%s-%s",
    // "a") appends "a" with at moving to 2, then stops, giving "a-%s". Extra arguments are
    // ignored.
    for (int p; i < args.length && (p = template.indexOf("%s", at)) >= 0; at = p + 2) {
      sb.append(template, at, p).append(args[i++]);
    }
    return sb.append(template, at, template.length()).toString();
  }

  /** Lower-case hex of the SHA-256 digest of the bytes. */
  public static String encodeBytes(byte[] bytes) {
    try {
      return ArrayHelpers.joinToString(MessageDigest.getInstance("SHA-256").digest(bytes), "", new JoinTransform(0), 30);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Fails on the main thread: the caller blocks on storage and the keystore. */
  public static void verify() {
    // Off the main thread myLooper is either another looper or null, and both pass.
    if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Check failed.");
  }

  public static void throwUninitialized(String name) {
    throw new IllegalStateException("lateinit property " + name + " has not been initialized");
  }

  public static boolean hasText(String s) {
    // Whitespace-only strings count as having no text, since isBlank is used.
    return s != null && !s.isBlank();
  }

  public static int hashOf(Object value) {
    return Objects.hashCode(value);
  }

  /** Throws NullPointerException with the message when the value is null. */
  public static void requireValue(Object value, String message) {
    if (value == null) throw new NullPointerException(message);
  }

  /** Throws the job's CancellationException when the context's job is no longer active. */
  public static void ensureActive(CoroutineContext context) {
    JobBase job = (JobBase) context.get(JobElement.KEY);
    // A context with no job element always passes.
    if (job != null && !job.isActive()) throw job.cancellationException();
  }
}
