/*
 * Gives access to an implementer's LifecycleDispatcher through getRegistry.
 */
package unnamed;

public interface LifecycleRegistrar {
    LifecycleDispatcher getRegistry();
}
