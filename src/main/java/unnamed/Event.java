package unnamed;

/** An event a component publishes: its type and payload. */
public final class Event {
  public final Class<?> type;
  public final Object payload;

  public Event(Class<?> type, Object payload) {
    this.type = type;
    this.payload = payload;
  }

  @Override
  public String toString() {
    return "Event{type: " + type + ", payload: " + payload + "}";
  }
}
