package unnamed;

/** Collection helpers. */
public final class CollectionUtil {
    private CollectionUtil() {}

    /** Joins the items with separator between prefix and postfix (null for none), each printed by transform or else toString. */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, kotlin.jvm.functions.Function1 transform, int defaults) {
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) sb.append(separator);
            sb.append(transform == null ? String.valueOf(item) : transform.invoke(item));
        }
        return sb.append(postfix == null ? "" : postfix).toString();
    }
}
