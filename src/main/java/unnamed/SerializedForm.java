package unnamed;

import java.io.Serializable;

/**
 * Declares no members; it only adds Serializable to what PlatformBridgeHolder provides.
 */
public final class SerializedForm extends PlatformBridgeHolder implements Serializable {
}
