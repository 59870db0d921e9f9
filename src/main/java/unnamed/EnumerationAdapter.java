/*
 * Lets Iterator-based code walk an Enumeration by forwarding both calls.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Iterator;

/** An Iterator over an Enumeration. */
public final class EnumerationAdapter<T> implements Iterator<T> {
  public final Enumeration<T> enumeration;

  public EnumerationAdapter(Enumeration<T> enumeration) {
    this.enumeration = enumeration;
  }

  @Override
  public boolean hasNext() {
    return enumeration.hasMoreElements();
  }

  /**
   * Past the end this throws what nextElement throws, and remove keeps Iterator's default, which
   * throws.
   */
  @Override
  public T next() {
    return enumeration.nextElement();
  }
}
