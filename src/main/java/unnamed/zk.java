package unnamed;

/** The latest push message that arrived while the app was in the foreground. */
public final class zk {
  public static zk m;
  public volatile RemoteMessagePayload value;

  public void h(RemoteMessagePayload message) {
    value = message;
  }
}
