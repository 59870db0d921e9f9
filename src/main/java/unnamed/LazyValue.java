/*
 * Under the lock, get calls initializer once; a throw leaves it set, so the next get retries.
 */
package unnamed;

/** A value made once, on first use. */
public final class LazyValue {
  private ValueSource initializer;
  private Object value;

  public LazyValue(ValueSource initializer) {
    this.initializer = initializer;
  }

  public synchronized Object get() {
    if (initializer != null) {
      value = initializer.get();
      initializer = null;
    }
    return value;
  }
}
