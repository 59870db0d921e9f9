package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The latest foreground push message, handed to each observer as it arrives. */
public final class zk {
  public static zk m;
  public final List<Consumer<RemoteMessagePayload>> observers = new CopyOnWriteArrayList<>();
  public volatile RemoteMessagePayload value;

  public void h(RemoteMessagePayload message) {
    value = message;
    for (Consumer<RemoteMessagePayload> observer : observers) observer.accept(message);
  }
}
