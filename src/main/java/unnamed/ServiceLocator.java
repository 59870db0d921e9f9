package unnamed;

import java.util.Set;

public interface ServiceLocator {
    ServiceProvider findProvider(ServiceKey serviceKey);

    ServiceProvider requireProvider(ServiceKey serviceKey);

    default ServiceProvider getProviderByClass(Class cls) {
        return findProvider(ServiceKey.forClass(cls));
    }

    default Object getByClass(Class cls) {
        return getByKey(ServiceKey.forClass(cls));
    }

    /**
     * Returns null when no provider exists for the key.
     */
    default Object getByKey(ServiceKey key) {
        ServiceProvider provider = findProvider(key);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    /**
     * Uses requireProvider, and the provider's value must be a Set.
     */
    default Set getSetByKey(ServiceKey key) {
        return (Set) requireProvider(key).get();
    }
}
