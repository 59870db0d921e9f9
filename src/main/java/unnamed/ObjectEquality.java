package unnamed;

/** Null-safe equality and argument checks. */
public final class ObjectEquality {
  private ObjectEquality() {}

  public static boolean areEqual(Object a, Object b) {
    return Equality.equal(a, b);
  }

  public static boolean equal(Object a, Object b) {
    return Equality.equal(a, b);
  }
}
