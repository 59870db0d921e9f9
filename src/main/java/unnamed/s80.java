package unnamed;

/** A value made once, on first use. */
public final class s80 {
  private ValueSource initializer;
  private Object value;

  public s80(ValueSource initializer) {
    this.initializer = initializer;
  }

  public synchronized Object a() {
    if (initializer != null) {
      value = initializer.get();
      initializer = null;
    }
    return value;
  }
}
