/*
 * Serializable mutable holder for one int whose toString prints just the number.
 */
package unnamed;

import java.io.Serializable;

public final class IntHolder implements Serializable {
  public int value;
  public IntHolder() {
  }

  @Override
  public final String toString() {
    // Prints only the digits, for example 42 becomes "42".
    return String.valueOf(this.value);
  }
}
