/*
 * A two-argument fold step whose behaviour is fixed by kind: joining element text, merging
 * coroutine contexts, adding context elements, counting, or passing the accumulator through.
 */
package unnamed;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ReduceFunction implements Function2 {
    public final int kind;

    public ReduceFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object accumulator, Object item) {
        switch (this.kind) {
            case 0:
                String acc = (String) accumulator;
                CoroutineContext.Element element = (CoroutineContext.Element) item;
                acc.getClass();
                element.getClass();
                // Case 0 joins element strings with ", " and puts no separator before the first
                // one.
                if (acc.length() != 0) {
                    return acc + ", " + element;
                }
                return element.toString();
            case 1:
                CoroutineContext acc2 = (CoroutineContext) accumulator;
                CoroutineContext.Element element2 = (CoroutineContext.Element) item;
                CoroutineContext combined = element2;
                acc2.getClass();
                combined.getClass();
                CoroutineContext left = acc2.minusKey(element2.getKey());
                EmptyCoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
                if (left != emptyContext) {
                    ContinuationInterceptor interceptor = (ContinuationInterceptor) left.get(ContinuationInterceptor.Key);
                    if (interceptor == null) {
                        combined = new CombinedContext(element2, left);
                    } else {
                        CoroutineContext rest = left.minusKey(ContinuationInterceptor.Key);
                        if (rest == emptyContext) {
                            combined = new CombinedContext(interceptor, combined);
                        } else {
                            combined = new CombinedContext(interceptor, new CombinedContext(element2, rest));
                        }
                    }
                }
                return combined;
            case 2:
                // Case 2 returns the Boolean accumulator unchanged; booleanValue() throws if it is
                // null.
                Boolean matched = (Boolean) accumulator;
                matched.booleanValue();
                return matched;
            case 3:
                CoroutineContext acc3 = (CoroutineContext) accumulator;
                acc3.getClass();
                // Cases 3 and 4 both add the item through CoroutineContext.plus.
                return acc3.plus((CoroutineContext.Element) item);
            case 4:
                CoroutineContext acc4 = (CoroutineContext) accumulator;
                acc4.getClass();
                return acc4.plus((CoroutineContext.Element) item);
            case 5:
                // Case 5 counts calls by adding one each time and ignores the item.
                int count = ((Integer) accumulator).intValue();
                return Integer.valueOf(count + 1);
            case 6:
                return accumulator;
            case 7:
                // Case 7 passes any non-null accumulator to Check.fail and otherwise returns null;
                // case 6 and any unknown kind return the accumulator unchanged.
                if (accumulator != null) {
                    Check.fail();
                }
                return null;
            default:
                return accumulator;
        }
    }
}
