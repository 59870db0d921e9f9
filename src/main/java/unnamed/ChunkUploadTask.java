/*
 * Uploads one slice of a picked document. run first checks that an endpoint was chosen and reads
 * the slice through the content resolver. Unless the plugin's cancel flag is set, it then sends
 * the slice with the chosen method and header pairs. Finally it posts a TaskRunner to the main
 * handler with the response text. Any failure, cancellation or non-2xx status leaves that text
 * null.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.io.ByteStreamsKt;

/**
 * Sends the bytes offset..offset+length of the picked document in one request: to a Dropbox
 * temporary upload link (POST), an external provider's upload session (PUT with Content-Range) or
 * a Dropbox upload session (start, append_v2 or finish; the content host comes from the setting
 * "upload.dropbox.host").
 */
public final class ChunkUploadTask implements Runnable {
  public final Context context;
  public final Uri uri;
  public final String link;
  public final URL direct;
  public final String method;
  public final String[] headers;
  public final long offset;
  public final int length;
  public final UploadPickerPlugin plugin;
  public final ResultCallback result;

  public ChunkUploadTask(Context context, Uri uri, String link, Long offset, Integer length, UploadPickerPlugin plugin, ResultCallback result) {
    this(context, uri, link, null, "POST", offset, length, plugin, result, "Content-Type", "application/octet-stream");
  }

  public ChunkUploadTask(Context context, Uri uri, Long offset, Integer length, URL direct, UploadPickerPlugin plugin, ResultCallback result) {
    // For offset 100 and length 50 the header reads "bytes 100-149/" followed by
    // plugin.uploadOffset. The end is inclusive, hence the minus one.
    this(context, uri, null, direct, "PUT", offset, length, plugin, result,
        "Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + plugin.uploadOffset);
  }

  public ChunkUploadTask(Context context, Uri uri, String operation, String accessToken, String apiArg, Long offset, Integer length, UploadPickerPlugin plugin, ResultCallback result) {
    // An operation other than start, append_v2 or finish leaves link null, so run fails at once
    // and replies null. The host property is read each time a task is built.
    this(context, uri, operation.matches("start|append_v2|finish")
        ? "https://" + System.getProperty("upload.dropbox.host", "content.dropboxapi.com") + "/2/files/upload_session/" + operation : null,
        null, "POST", offset, length, plugin, result,
        "Authorization", "Bearer " + accessToken, "Dropbox-API-Arg", apiArg, "Content-Type", "application/octet-stream");
  }

  private ChunkUploadTask(Context context, Uri uri, String link, URL direct, String method, Long offset, Integer length, UploadPickerPlugin plugin, ResultCallback result, String... headers) {
    this.context = context;
    this.uri = uri;
    this.link = link;
    this.direct = direct;
    this.method = method;
    this.headers = headers;
    this.offset = offset;
    this.length = length;
    this.plugin = plugin;
    this.result = result;
  }

  @Override
  public final void run() {
    String body = null;
    try {
      if (link == null && direct == null) Checks.fail("operation");
      byte[] bytes = readRange(context, uri, offset, length);
      // The flag is read after the slice has been read, so a set flag skips only the request.
      if (!plugin.cancelFlag.get()) body = send(direct != null ? direct : ExternalUploadUrls.parse(link), method, bytes, headers);
    } catch (Exception e) {
      // a failed upload is answered as incomplete
    }
    // Posted on every path, so the caller's result is answered on the main thread with the body or
    // null.
    plugin.mainHandler.post(new TaskRunner(plugin, result, body));
  }

  /** The bytes offset..offset+length of the document. */
  static byte[] readRange(Context context, Uri uri, long offset, int length) throws IOException {
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) Checks.fail("open");
      long skipped = 0;
      while (skipped < offset) {
        long n = input.skip(offset - skipped);
        // skip may move fewer bytes than asked, or none. When it returns 0 or less, one read tells
        // the end of the stream (fail "short") from a stall, and the byte read is counted.
        if (n <= 0) {
          if (input.read() < 0) Checks.fail("short");
          n = 1;
        }
        skipped += n;
      }
      return ProfileUtils.readFully(input, length);
    }
  }

  /** Sends body with the given header pairs; the response text on a 2xx status, else null. */
  static String send(URL url, String method, byte[] body, String... headers) throws IOException {
    HttpURLConnection conn = ProfileUtils.openPutConnection(url);
    try {
      conn.setRequestMethod(method);
      // headers holds name, value, name, value, and so on; each pair becomes one request property.
      for (int i = 0; i < headers.length; i += 2) conn.setRequestProperty(headers[i], headers[i + 1]);
      // Fixed-length mode sends body.length as the Content-Length and streams the body without
      // buffering it.
      conn.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
      int code = conn.getResponseCode();
      // A status outside 200..299 returns null without reading the response.
      if (code < 200 || code > 299) return null;
      try (InputStream in = conn.getInputStream()) {
        return new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8);
      }
    } finally {
      conn.disconnect();
    }
  }
}
