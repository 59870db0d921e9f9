package unnamed;

/** Shared string and small value helpers. */
public final class CommonHelpers {
  private CommonHelpers() {}

  /** The constants 1..count of an enum kept as ints, in declaration order. */
  public static int[] createArray(int count) {
    int[] values = new int[count];
    for (int i = 0; i < count; i++) values[i] = i + 1;
    return values;
  }

  /** The position (0-based) of an enum constant kept as its 1-based int. */
  public static int typeIndex(int constant) {
    return constant - 1;
  }

  public static String concat3(String a, String b, String c) {
    return a + b + c;
  }

  /** Equality of two enum constants kept as ints. */
  public static boolean areEqual(int a, int b) {
    return a == b;
  }

  /** The hash of an enum constant kept as an int. */
  public static int hashOf(int constant) {
    return Integer.hashCode(constant);
  }

  /** An encoder field's properties, as a map that cannot change. */
  public static java.util.Map annotations(java.util.Map properties) {
    return java.util.Collections.unmodifiableMap(new java.util.HashMap(properties));
  }

  public static java.util.Map mapOf(Class key, Object value) {
    return java.util.Collections.singletonMap(key, value);
  }

  public static String appendAndBuild(StringBuilder builder, String a, String b) {
    return builder.append(a).append(b).toString();
  }

  public static void close(AutoCloseable closeable) throws Exception {
    closeable.close();
  }
}
