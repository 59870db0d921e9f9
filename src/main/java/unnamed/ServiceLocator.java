/*
 * Looks up value providers by QualifiedType key; the default methods build that key from a Class
 * and unwrap the provider's value.
 */
package unnamed;

import java.util.Set;

public interface ServiceLocator {
    ValueSource findProvider(QualifiedType serviceKey);

    ValueSource requireProvider(QualifiedType serviceKey);

    default ValueSource getProviderByClass(Class cls) {
        return findProvider(QualifiedType.of(cls));
    }

    default Object getByClass(Class cls) {
        return getByKey(QualifiedType.of(cls));
    }

    /**
     * Returns null when findProvider finds nothing, whereas getSetByKey goes through
     * requireProvider and casts the value to Set.
     */
    default Object getByKey(QualifiedType key) {
        ValueSource provider = findProvider(key);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    default Set getSetByKey(QualifiedType key) {
        return (Set) requireProvider(key).get();
    }
}
