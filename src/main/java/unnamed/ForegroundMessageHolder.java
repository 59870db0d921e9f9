package unnamed;

/** The latest push message that arrived while the app was in the foreground. */
public final class ForegroundMessageHolder {
  public static ForegroundMessageHolder instance;
  public volatile RemoteMessagePayload value;

  public void set(RemoteMessagePayload message) {
    value = message;
  }
}
