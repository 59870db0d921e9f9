/*
 * Holds the eight Firebase option strings. fromMap reads them from the channel map by field name.
 * equals and hashCode both work on the same eight-element array, so two instances with equal
 * strings, nulls included, are equal and hash alike.
 */
package unnamed;

import java.util.Arrays;
import java.util.Map;

/** The Firebase options of an initialize request and of its reply. */
public final class CoreOptions {
  public final String apiKey;
  public final String appId;
  public final String databaseUrl;
  public final String senderId;
  public final String projectId;
  public final String storageBucket;
  public final String trackingId;
  public final String authDomain;

  public CoreOptions(String apiKey, String appId, String databaseUrl, String senderId, String projectId, String storageBucket, String trackingId, String authDomain) {
    this.apiKey = apiKey;
    this.appId = appId;
    this.databaseUrl = databaseUrl;
    this.senderId = senderId;
    this.projectId = projectId;
    this.storageBucket = storageBucket;
    this.trackingId = trackingId;
    this.authDomain = authDomain;
  }

  /** From the wire map, whose keys are the field names. */
  public static CoreOptions fromMap(Map<?, ?> map) {
    // A missing key gives a null field; a value that is not a String throws ClassCastException.
    return new CoreOptions((String) map.get("apiKey"), (String) map.get("appId"), (String) map.get("databaseUrl"), (String) map.get("senderId"),
        (String) map.get("projectId"), (String) map.get("storageBucket"), (String) map.get("trackingId"), (String) map.get("authDomain"));
  }

  private Object[] values() {
    // equals and hashCode both go through this single array, so a field added here is counted by
    // both at once.
    return new Object[] {apiKey, appId, databaseUrl, senderId, projectId, storageBucket, trackingId, authDomain};
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof CoreOptions && Arrays.equals(values(), ((CoreOptions) other).values());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values());
  }
}
