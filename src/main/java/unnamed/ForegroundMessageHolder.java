package unnamed;

/** The latest push message that arrived while the app was in the foreground. */
public final class ForegroundMessageHolder {
  public static ForegroundMessageHolder m;
  public volatile RemoteMessagePayload value;

  public void h(RemoteMessagePayload message) {
    value = message;
  }
}
