package unnamed;

/**
 * Single-method interface: each call to getValue returns the lifecycle of the implementation.
 */
public interface Source {
  LifecycleDispatcher getValue();
}
