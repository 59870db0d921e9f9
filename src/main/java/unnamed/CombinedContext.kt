/*
 * A persistent linked context: each node holds one element and the rest, so lookup, folding and
 * key removal recurse down the chain, and toString folds the elements into text between brackets.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A context of element in front of rest; get looks at element first. */
class CombinedContext(private val element: CoroutineContext.Element, private val rest: CoroutineContext) : CoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = element[key] ?: rest[key]

    /**
     * The rest is folded first, so this node's element is visited last.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = operation(rest.fold(initial, operation), element)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // When this node's element matches the key, only this node is dropped and rest is returned
        // as it is.
        if (element[key] != null) return rest
        val newRest = rest.minusKey(key)
        return when {
            // When nothing below changed, this node is reused instead of being rebuilt.
            newRest === rest -> this
            newRest === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newRest)
        }
    }

    override fun toString() = "[" + fold("", ReduceFunction(0) as (String, CoroutineContext.Element) -> String) + "]"
}
