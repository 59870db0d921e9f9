/*
 * An immutable key made of a binding, a registry and a path, for use in hash-based collections.
 * Its hash is computed once at construction, and equality compares all three parts.
 */
package unnamed;

import java.util.Arrays;

public final class CompositeKey {
    public final FlutterPluginBinding source;
    public final ReadRegistry target;
    public final String path;

    public final int hash;

    public CompositeKey(final FlutterPluginBinding source, final ReadRegistry target, final String path) {
        this.source = source;
        this.target = target;
        this.path = path;

        // Caching the hash is valid because all three fields are final. Arrays.hashCode counts a
        // null element as 0, so null parts do not fail here.
        hash = Arrays.hashCode(new Object[] {source, target, path});
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof CompositeKey)) {
            return false;
        }

        final CompositeKey other = (CompositeKey) o;

        // Compares the same three fields that feed the hash, so keys that are equal here also have
        // equal hash codes.
        return ProfileUtils.objectsEqual(source, other.source) &&
                ProfileUtils.objectsEqual(target, other.target) &&
                ProfileUtils.objectsEqual(path, other.path);
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
