package unnamed;

/** Collection helpers. */
public final class CollectionUtil {
    private CollectionUtil() {}

    /**
     * Joins the items with separator between prefix and postfix, printing each with toString.
     * defaults bits 2, 4 and 8 mark prefix, postfix and transform as not given (empty, empty, none).
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, kotlin.jvm.functions.Function1 transform, int defaults) {
        StringBuilder sb = new StringBuilder((defaults & 2) != 0 ? "" : prefix);
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) sb.append(separator);
            sb.append((defaults & 8) != 0 || transform == null ? String.valueOf(item) : transform.invoke(item));
        }
        return sb.append((defaults & 4) != 0 ? "" : postfix).toString();
    }
}
