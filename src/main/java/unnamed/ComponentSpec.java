package unnamed;

import java.util.Set;

/** A component: what it provides, what it needs, how it is made and which events it publishes. */
public final class ComponentSpec {
  public final String name;
  public final Set providedTypes;
  public final Set dependencies;
  public final int instantiation;
  public final int type;
  public final InstanceFactory factory;
  public final Set publishedEvents;

  public ComponentSpec(String name, Set providedTypes, Set dependencies, int instantiation, int type,
      InstanceFactory factory, Set publishedEvents) {
    this.name = name;
    this.providedTypes = providedTypes;
    this.dependencies = dependencies;
    this.instantiation = instantiation;
    this.type = type;
    this.factory = factory;
    this.publishedEvents = publishedEvents;
  }
}
