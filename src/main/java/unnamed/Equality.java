package unnamed;

/** Null-safe equality and null checks. */
public final class Equality {
  private Equality() {}

  public static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean areEqual(Object a, Object b) {
    return equal(a, b);
  }

  public static void checkNotNull(Object value, String message) {
    if (value == null) throw new NullPointerException(message);
  }

  /** Throws the error of a lateinit property read before it was set. */
  public static void fail(String propertyName) {
    throw new kotlin.UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
  }

  public static void throwIfInterrupted() throws java.io.InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
  }
}
