package unnamed;

import java.util.LinkedHashMap;

/** The push messages with a notification, by message id, kept so a tap can report them later. */
public final class NotificationMessageStore {
  private static NotificationMessageStore instance;
  public final LinkedHashMap<String, RemoteMessagePayload> messages = new LinkedHashMap<>();

  public static synchronized NotificationMessageStore getInstance() {
    if (instance == null) instance = new NotificationMessageStore();
    return instance;
  }

  public synchronized void storeMessage(RemoteMessagePayload message) {
    String id = message.bundle.getString("google.message_id");
    messages.put(String.valueOf(id), message);
  }
}
