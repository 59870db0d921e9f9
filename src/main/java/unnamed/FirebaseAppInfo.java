package unnamed;

/** The Firebase app as messaging sees it: its project's sender id. */
public final class FirebaseAppInfo {
  public final String senderId;

  public FirebaseAppInfo(String senderId) {
    this.senderId = senderId;
  }
}
