package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the bytes offset..offset+length of the picked document to a direct upload URL: a Dropbox
 * temporary upload link (POST) or an external provider's upload session (PUT with Content-Range).
 */
public final class ChunkUploadTask implements Runnable {
  public final Context context;
  public final Uri uri;
  public final String link;
  public final URL direct;
  public final long offset;
  public final int length;
  public final long total;
  public final UploadPickerPlugin plugin;
  public final ResultCallback result;

  public ChunkUploadTask(Context context, Uri uri, String link, Long offset, Integer length, UploadPickerPlugin plugin, ResultCallback result) {
    this(context, uri, link, null, offset, length, plugin, result);
  }

  public ChunkUploadTask(Context context, Uri uri, Long offset, Integer length, URL direct, UploadPickerPlugin plugin, ResultCallback result) {
    this(context, uri, null, direct, offset, length, plugin, result);
  }

  private ChunkUploadTask(Context context, Uri uri, String link, URL direct, Long offset, Integer length, UploadPickerPlugin plugin, ResultCallback result) {
    this.context = context;
    this.uri = uri;
    this.link = link;
    this.direct = direct;
    this.offset = offset;
    this.length = length;
    this.total = plugin.uploadOffset;
    this.plugin = plugin;
    this.result = result;
  }

  @Override
  public final void run() {
    String body = null;
    try {
      byte[] bytes = readRange(context, uri, offset, length);
      if (!plugin.cancelFlag.get()) {
        if (link != null) {
          body = send(ExternalUploadUrls.parse(link), "POST", bytes, "Content-Type", "application/octet-stream");
        } else {
          body = send(direct, "PUT", bytes, "Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + total);
        }
      }
    } catch (Exception e) {
      // a failed upload is answered as incomplete
    }
    plugin.mainHandler.post(new TaskRunner(plugin, result, body));
  }

  /** The bytes offset..offset+length of the document. */
  static byte[] readRange(Context context, Uri uri, long offset, int length) throws IOException {
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) Checks.fail("open");
      long skipped = 0;
      while (skipped < offset) {
        long n = input.skip(offset - skipped);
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
      for (int i = 0; i < headers.length; i += 2) conn.setRequestProperty(headers[i], headers[i + 1]);
      conn.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
      int code = conn.getResponseCode();
      if (code < 200 || code > 299) return null;
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) text.write(buffer, 0, n);
      }
      return new String(text.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      conn.disconnect();
    }
  }
}
