/*
 * Wraps varargs as a fixed-size array-backed list, or returns the shared immutable empty list when
 * no elements are given.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ListUtils extends ProfileUtils {
  public static List listOf(Object... elements) {
    return elements.length > 0 ? Arrays.asList(elements) : Collections.EMPTY_LIST;
  }
}
