/*
 * Serializable mutable flag whose string form is only its boolean value.
 */
package unnamed;

import java.io.Serializable;

public final class ImageSupport implements Serializable {
  public boolean supported;

  @Override
  public final String toString() {
    return String.valueOf(this.supported);
  }
}
