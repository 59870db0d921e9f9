package unnamed;

import java.util.LinkedHashMap;

/** The push messages with a notification, by message id, kept so a tap can report them later. */
public final class StateMarker {
  private static StateMarker instance;
  public final LinkedHashMap<String, RemoteMessagePayload> messages = new LinkedHashMap<>();

  public static synchronized StateMarker b() {
    if (instance == null) instance = new StateMarker();
    return instance;
  }

  public synchronized void k(RemoteMessagePayload message) {
    String id = message.f.getString("google.message_id");
    messages.put(String.valueOf(id), message);
  }
}
