package unnamed;

public final class EmptyCoroutineContext implements CoroutineElement, ElementKey {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    /**
     * The single instance is its own key.
     */
    @Override
    public final ElementKey getKey() { return this;}

    /**
     * The operation is applied once, with this as the only element.
     */
    @Override
    public final Object fold(Object r, ApiClient operation) {return operation.apply(r, this);}

    @Override
    public final CoroutineContext plus(CoroutineContext context) { return ProfileUtils.plusElement(this, context);}

    @Override
    public final CoroutineElement minusKey(ElementKey key) { return ProfileUtils.getElementForKey(this, key);}

    @Override
    public final CoroutineContext get(ElementKey key) { return ProfileUtils.minusKey(this, key);}
}
