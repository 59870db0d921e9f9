package unnamed;

/** Makes a component's instance from the container. */
public interface InstanceFactory {
  Object create(ServiceLocator container);
}
