package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/** Array helpers: sets and lists from arrays, byte-array joins, slices and concatenation. */
public final class ArrayHelpers {
  private ArrayHelpers() {}

  /** An insertion-ordered set of the elements. */
  public static <T> Set<T> setOf(T[] elements) {
    return new LinkedHashSet<>(Arrays.asList(elements));
  }

  public static <T> List<T> toList(T[] elements) {
    return Arrays.asList(elements);
  }

  /** Joins transform(b) for each byte with the separator; defaults is the caller's default-argument mask. */
  public static String joinToString(byte[] bytes, CharSequence separator, Function1<Object, ? extends CharSequence> transform, int defaults) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0) out.append(separator);
      out.append(transform.invoke(bytes[i]));
    }
    return out.toString();
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  public static byte[] copyRange(byte[] bytes, int from, int to) {
    if (to > bytes.length) throw new IndexOutOfBoundsException("toIndex (" + to + ") is greater than size (" + bytes.length + ").");
    return Arrays.copyOfRange(bytes, from, to);
  }
}
