package unnamed;

/**
 * Exposes a LifecycleRegistry to callers.
 */
public interface LifecycleRegistrar {
    LifecycleRegistry getRegistry();
}
