package unnamed;

import kotlin.jvm.functions.Function1;

public final class IterableJoiner {
  private IterableJoiner() {}

  /** Joins transform(e) with the separator between prefix and postfix (null for none); defaults is the caller's default-argument mask. */
  public static <T> String joinToString(Iterable<T> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1<? super T, ? extends CharSequence> transform, int defaults) {
    StringBuilder out = new StringBuilder(prefix == null ? "" : prefix);
    boolean first = true;
    for (T item : items) {
      if (!first) out.append(separator);
      first = false;
      out.append(transform.invoke(item));
    }
    return out.append(postfix == null ? "" : postfix).toString();
  }
}
