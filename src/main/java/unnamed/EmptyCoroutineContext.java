/*
 * Singleton coroutine context element that is also its own key. fold applies the operation exactly
 * once, with this element. plus, minusKey and get delegate to ProfileUtils helpers, passing the
 * element itself as the receiver.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class EmptyCoroutineContext implements CoroutineContext.Element, CoroutineContext.Key {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    /**
     * Returning this makes INSTANCE both the element and its key, so a lookup keyed by INSTANCE
     * finds it.
     */
    @Override
    public final CoroutineContext.Key getKey() { return this;}

    @Override
    public final Object fold(Object r, Function2 operation) {return operation.invoke(r, this);}

    @Override
    public final CoroutineContext plus(CoroutineContext context) { return ProfileUtils.plusElement(this, context);}

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key key) { return ProfileUtils.minusKey(this, key);}

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key key) { return ProfileUtils.getElementForKey(this, key);}
}
