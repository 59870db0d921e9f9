package unnamed;

/** What uploads read events from: the event store. */
public final class EventStoreSource {
  public final EventStore store;

  public EventStoreSource(EventStore store) {
    this.store = store;
  }
}
