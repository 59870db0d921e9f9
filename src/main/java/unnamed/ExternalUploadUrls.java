package unnamed;

import java.net.URI;
import java.net.URL;

/** Accepts a direct upload URL only when it is https with a host and has no user info or fragment. */
public final class ExternalUploadUrls {
  private ExternalUploadUrls() {}

  public static URL parse(String value) throws Exception {
    URI uri = new URI(value);
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()
        || uri.getRawUserInfo() != null || uri.getRawFragment() != null) Checks.fail("rejected");
    return uri.toURL();
  }
}
