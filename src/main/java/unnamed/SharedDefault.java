package unnamed;

/** A marker standing for "use the shared default"; compared by identity. */
public final class SharedDefault {
}
