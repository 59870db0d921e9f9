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
}
