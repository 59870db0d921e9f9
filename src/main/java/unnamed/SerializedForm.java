package unnamed;

import java.io.Serializable;

/**
 * Declares no members; it only adds Serializable to what DefaultRandomHolder provides.
 */
public final class SerializedForm extends DefaultRandomHolder implements Serializable {
}
