package unnamed;

public final class ProviderTask implements TaskCallable {
    public final int kind;
    public final ProviderSource source;
    public final TransportContext key;

    public ProviderTask(ProviderSource source, TransportContext key, int kind) {
        this.kind = kind;
        this.source = source;
        this.key = key;
    }

    @Override
    public final Object call() {
        int kind = this.kind;
        TransportContext key = this.key;
        ProviderSource source = this.source;
        // Kind 0 returns a Boolean from query 0; every other kind returns an Iterable from query
        // 1.
        switch (kind) {
            case 0: {
                ProviderRegistry registry = (ProviderRegistry) source.registry;
                Boolean found = (Boolean) registry.execute(new ProviderQuery(registry, key, 0));
                return found;
            }
            default: {
                ProviderRegistry registry = (ProviderRegistry) source.registry;
                return (Iterable) registry.execute(new ProviderQuery(registry, key, 1));
            }
        }
    }
}
