// Stand-in for the servers the uploads talk to: Google's resumable upload, Dropbox's upload sessions and
// temporary upload links, an external upload session, and the support and article API. One HTTPS server
// on 127.0.0.1 that keeps the bytes it is sent, answers Range and 308, and checks the Bearer token.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class UploadServer {
  /** The token every authenticated request must carry as "Authorization: Bearer ...". */
  public final String token = "tok_" + UUID.randomUUID().toString().replace("-", "");
  /** Stored uploads by name: Google and external session ids, Dropbox paths, support image ids, article ids. */
  public final Map<String, byte[]> files = new ConcurrentHashMap<>();
  /** Each request seen: method, path and query, and the Content-Range or Dropbox-API-Arg header. */
  public final List<String> log = new ArrayList<>();
  /** The next this many chunk PUTs are answered 503 without keeping their bytes. */
  public volatile int failNext;
  /** When not -1, the next chunk PUT keeps only this many of its bytes. */
  public volatile int keepNext = -1;
  public final Map<String, String> articleFields = new ConcurrentHashMap<>();
  private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();
  private final Map<String, Long> sizes = new ConcurrentHashMap<>();
  private final Map<String, String> links = new ConcurrentHashMap<>();
  private final HttpsServer server;
  private final SSLContext context;

  public UploadServer() throws Exception {
    File dir = java.nio.file.Files.createTempDirectory("loopback").toFile();
    File store = new File(dir, "host.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
        "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "loopback")
        .redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, "loopback".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "loopback".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keys);
    context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Makes this process's HTTPS connections trust this server (the runs' and tests' part of the host). */
  public UploadServer trust() {
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    return this;
  }

  /** "127.0.0.1:port", the host for settings such as upload.dropbox.host. */
  public String host() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  public String url(String path) {
    return "https://" + host() + path;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      String method = exchange.getRequestMethod();
      String range = exchange.getRequestHeaders().getFirst("Content-Range");
      String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
      synchronized (log) {
        log.add(method + " " + path + (query == null ? "" : "?" + query) + (range != null ? " " + range : arg != null ? " " + arg : ""));
      }
      byte[] body = exchange.getRequestBody().readAllBytes();
      Matcher m;
      // Drive also requires uploadType=resumable in the query when a session starts, but this
      // branch does not look at the query.
      if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
        if (!authorized(exchange)) return;
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new ByteArrayOutputStream());
        // Drive treats X-Upload-Content-Length as optional, but here a missing header makes
        // parseLong throw, and the request ends in 400.
        sizes.put(id, Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length")));
        exchange.getResponseHeaders().set("Location", url("/upload/drive/v3/files?uploadType=resumable&upload_id=" + id));
        reply(exchange, 200, "");
      } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && query != null
          && (m = Pattern.compile("upload_id=([0-9a-f]+)").matcher(query)).find() && sessions.containsKey(m.group(1))) {
        resumable(exchange, m.group(1), range, body);
      } else if ((m = Pattern.compile("/external/([A-Za-z0-9]+)").matcher(path)).matches() && method.equals("PUT")) {
        external(exchange, m.group(1), range, body);
      } else if ((m = Pattern.compile("/2/files/upload_session/(start|append_v2|finish)").matcher(path)).matches() && method.equals("POST")) {
        if (authorized(exchange)) dropboxSession(exchange, m.group(1), new JSONObject(arg), body);
      } else if (path.equals("/2/files/get_temporary_upload_link") && method.equals("POST")) {
        if (!authorized(exchange)) return;
        String id = UUID.randomUUID().toString().replace("-", "");
        links.put(id, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("commit_info").getString("path"));
        reply(exchange, 200, new JSONObject().put("link", url("/link/" + id)).toString());
      } else if ((m = Pattern.compile("/link/([0-9a-f]+)").matcher(path)).matches() && method.equals("POST") && links.containsKey(m.group(1))) {
        files.put(links.remove(m.group(1)), body);
        reply(exchange, 200, new JSONObject().put("size", body.length).toString());
      } else if (path.equals("/api/support/attachment") && method.equals("POST")) {
        if (!authorized(exchange)) return;
        String id = hex(body);
        files.put(id, body);
        reply(exchange, 201, new JSONObject().put("id", id).put("type", exchange.getRequestHeaders().getFirst("Content-Type")).toString());
      } else if ((m = Pattern.compile("/api/support/image/([0-9a-f]{64})").matcher(path)).matches() && method.equals("GET")) {
        if (!authorized(exchange)) return;
        byte[] image = files.get(m.group(1));
        if (image == null) reply(exchange, 404, "");
        else reply(exchange, 200, image);
      } else if (path.startsWith("/api/articles/") && method.equals("POST")) {
        if (authorized(exchange)) article(exchange, body);
      } else {
        reply(exchange, 404, "");
      }
    } catch (Exception e) {
      reply(exchange, 400, String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private void resumable(HttpExchange exchange, String id, String range, byte[] body) throws Exception {
    ByteArrayOutputStream kept = sessions.get(id);
    long total = sizes.get(id);
    Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range == null ? "" : range);
    if (m.matches()) {
      if (failNext > 0) {
        failNext--;
        reply(exchange, 503, "");
        return;
      }
      long first = Long.parseLong(m.group(1));
      // Drive requires every chunk except the last to be a multiple of 256 KiB, but this stub
      // never checks chunk sizes.
      if (Long.parseLong(m.group(3)) != total || Long.parseLong(m.group(2)) - first + 1 != body.length || first > kept.size()) {
        reply(exchange, 400, "bad range");
        return;
      }
      int skip = (int) (kept.size() - first);
      int keep = keepNext >= 0 ? Math.min(keepNext, body.length) : body.length;
      keepNext = -1;
      if (keep > skip) kept.write(body, skip, keep - skip);
    } else if (!("bytes */" + total).equals(range)) {
      reply(exchange, 400, "bad range");
      return;
    }
    if (kept.size() == total) {
      files.put(id, kept.toByteArray());
      // Drive answers a finished upload with the file resource; this stub instead gives the
      // session id as the file id and adds the total size.
      reply(exchange, 200, new JSONObject().put("id", id).put("size", total).toString());
      return;
    }
    if (kept.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (kept.size() - 1));
    reply(exchange, 308, "");
  }

  private void external(HttpExchange exchange, String id, String range, byte[] body) throws Exception {
    Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range == null ? "" : range);
    ByteArrayOutputStream kept = sessions.computeIfAbsent("external:" + id, k -> new ByteArrayOutputStream());
    if (!m.matches() || Long.parseLong(m.group(1)) != kept.size() || Long.parseLong(m.group(2)) - kept.size() + 1 != body.length) {
      reply(exchange, 416, "");
      return;
    }
    kept.write(body);
    if (kept.size() == Long.parseLong(m.group(3))) {
      files.put(id, kept.toByteArray());
      reply(exchange, 201, new JSONObject().put("id", id).put("size", kept.size()).toString());
    } else {
      reply(exchange, 202, new JSONObject().put("size", kept.size()).toString());
    }
  }

  private void dropboxSession(HttpExchange exchange, String operation, JSONObject arg, byte[] body) throws Exception {
    // The start argument, such as Dropbox's close flag, is ignored here.
    if (operation.equals("start")) {
      String id = UUID.randomUUID().toString().replace("-", "");
      ByteArrayOutputStream kept = new ByteArrayOutputStream();
      kept.write(body);
      sessions.put(id, kept);
      reply(exchange, 200, new JSONObject().put("session_id", id).toString());
      return;
    }
    JSONObject cursor = arg.getJSONObject("cursor");
    ByteArrayOutputStream kept = sessions.get(cursor.getString("session_id"));
    if (kept == null || cursor.getLong("offset") != kept.size()) {
      // Dropbox answers a wrong offset with 409 and an error body that names the correct offset;
      // this stub leaves the body empty.
      reply(exchange, 409, "");
      return;
    }
    kept.write(body);
    if (operation.equals("append_v2")) {
      reply(exchange, 200, "null");
      return;
    }
    String path = arg.getJSONObject("commit").getString("path");
    sessions.remove(cursor.getString("session_id"));
    // Any earlier file at the commit path is replaced whatever the commit mode, whereas Dropbox's
    // default add mode reports a conflict instead of overwriting.
    files.put(path, kept.toByteArray());
    // Dropbox answers finish with the file's full metadata; this stub gives only path and size.
    reply(exchange, 200, new JSONObject().put("path", path).put("size", kept.size()).toString());
  }

  private void article(HttpExchange exchange, byte[] body) throws Exception {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    Matcher b = Pattern.compile("multipart/form-data; boundary=(\\S+)").matcher(type == null ? "" : type);
    if (!b.matches()) {
      reply(exchange, 415, "");
      return;
    }
    String text = new String(body, StandardCharsets.ISO_8859_1);
    String[] parts = text.split("--" + Pattern.quote(b.group(1)));
    String id = null;
    for (String part : parts) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0) continue;
      String head = part.substring(0, split);
      String value = part.substring(split + 4, part.length() - 2);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head);
      if (!name.find()) continue;
      if (name.group(3) == null) {
        articleFields.put(name.group(1), value);
      } else {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        id = hex(bytes);
        files.put(id, bytes);
        articleFields.put("filename", name.group(3));
        Matcher ct = Pattern.compile("Content-Type: (\\S+)").matcher(head);
        if (ct.find()) articleFields.put("type", ct.group(1));
      }
    }
    if (id == null) {
      reply(exchange, 400, "no file");
      return;
    }
    reply(exchange, 201, new JSONObject().put("id", id).put("filename", articleFields.get("filename"))
        .put("provider", articleFields.get("provider")).put("size", files.get(id).length).toString());
  }

  private boolean authorized(HttpExchange exchange) throws IOException {
    if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
    // Drive and Dropbox send an error body with 401, but this stub leaves it empty.
    reply(exchange, 401, "");
    return false;
  }

  private static String hex(byte[] bytes) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  private static void reply(HttpExchange exchange, int code, String body) throws IOException {
    reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }
}
