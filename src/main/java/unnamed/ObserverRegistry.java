/*
 * Keeps one static, insertion-ordered set of listeners that is shared across the whole process.
 */
package unnamed;

import java.util.LinkedHashSet;

public abstract class ObserverRegistry {
  public static final LinkedHashSet listeners = new LinkedHashSet();
}
