package unnamed;

/** What uploads read events from: the event store. */
public final class ProviderSource {
  public final Object registry;

  public ProviderSource(ProviderRegistry registry) {
    this.registry = registry;
  }
}
