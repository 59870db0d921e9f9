package unnamed;

import java.net.URL;

/** Accepts a Google resumable upload session URL: an accepted https URL carrying its upload_id. */
public final class GoogleUploadUrls {
  private GoogleUploadUrls() {}

  public static URL parse(String value) throws Exception {
    URL url = ExternalUploadUrls.parse(value);
    String query = url.getQuery();
    if (query == null || !("&" + query).contains("&upload_id=")) Checks.fail("rejected");
    return url;
  }
}
