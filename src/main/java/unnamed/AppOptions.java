/*
 * Holds the options a Firebase app starts with as immutable strings. The constructor's parameter
 * order differs from the field order, so callers must follow the signature, not the field list.
 */
package unnamed;

/** The options a Firebase app is initialized with. */
public final class AppOptions {
  public final String appId;
  public final String apiKey;
  public final String databaseUrl;
  public final String trackingId;
  public final String senderId;
  public final String storageBucket;
  public final String projectId;

  public AppOptions(String appId, String apiKey, String databaseUrl, String trackingId, String senderId, String storageBucket, String extra, String projectId) {
    this.appId = appId;
    this.apiKey = apiKey;
    this.databaseUrl = databaseUrl;
    this.trackingId = trackingId;
    this.senderId = senderId;
    this.storageBucket = storageBucket;
    this.projectId = projectId;
  }
}
