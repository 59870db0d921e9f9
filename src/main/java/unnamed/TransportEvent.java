package unnamed;

import java.util.HashMap;
import java.util.Map;

/** One transport event: its name, payload, time and metadata. */
public final class TransportEvent {
  public final String transportName;
  public final byte[] payload;
  public final long eventMillis;
  public final Map<String, String> metadata;

  public TransportEvent(String transportName, byte[] payload, long eventMillis, Map<String, String> metadata) {
    this.transportName = transportName;
    this.payload = payload;
    this.eventMillis = eventMillis;
    this.metadata = metadata;
  }

  /** A copy with one more metadata entry. */
  public TransportEvent withMetadata(String key, String value) {
    Map<String, String> copy = new HashMap<>(metadata);
    copy.put(key, value);
    return new TransportEvent(transportName, payload, eventMillis, copy);
  }
}
