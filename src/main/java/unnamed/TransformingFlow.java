/*
 * Channel-backed flow that forwards upstream values straight through, through a channel producer,
 * or in a changed context on the same dispatcher. collect picks the path, emit is the shared step
 * that feeds a collector from upstream, and every path maps a non-suspended result to Unit.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class TransformingFlow extends ChannelFlow {
  public final ValueFlow upstream;

  public TransformingFlow(ValueFlow upstream, CoroutineContext context, int capacity, OverflowPolicy overflow) {
    super(context, capacity, overflow);
    this.upstream = upstream;
  }

  @Override
  public final Object produce(ProducerHandle scope, Continuation sink) {
    // Wrapping the producer scope sends upstream values into the channel.
    Object result = emit(new SuspendingEmitter(scope), sink);
    return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
  }

  public final Object emit(ValueCollector collector, Continuation continuation) {
    Object result = upstream.collect(collector, continuation);
    return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
  }

  @Override
  public final Object collect(ValueCollector collector, Continuation continuation) {
    // Any capacity other than -3 uses the base class's channel-based collection.
    if (this.capacity != -3) {
      Object result = super.collect(collector, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    CoroutineContext originalContext = continuation.getContext();
    CoroutineContext combinedContext;
    // If the fold over this flow's context yields false, the contexts are merged with plus;
    // otherwise foldCopies merges them.
    if (!(Boolean) this.context.fold(Boolean.FALSE, new ReduceFunction(2))) {
      combinedContext = originalContext.plus(this.context);
    } else {
      combinedContext = CoroutineHelpers.foldCopies(originalContext, this.context, false);
    }

    // When the merged context equals the caller's, upstream is collected in place, with no channel
    // or context switch.
    if (Equality.equal(combinedContext, originalContext)) {
      Object result = emit(collector, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    ContinuationInterceptor.Key key = ContinuationInterceptor.Key;
    // A different interceptor needs dispatching, so the base channel path handles it.
    if (!Equality.equal(combinedContext.get(key), originalContext.get(key))) {
      Object result = super.collect(collector, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    CoroutineContext emitterContext = continuation.getContext();
    // Otherwise only non-interceptor elements differ, so the block runs undispatched in the
    // combined context; collectors other than a SuspendingEmitter are wrapped with the caller's
    // context.
    ValueCollector wrappedCollector = (collector instanceof SuspendingEmitter) ? collector : new UndispatchedContextCollector(collector, emitterContext);
    FlowEmitBlock block = new FlowEmitBlock(this, null, 2);

    Object result = ProfileUtils.runSuspending(combinedContext, wrappedCollector, CoroutineHelpers.threadContextCount(combinedContext), block, continuation);
    return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
  }

  @Override
  public final String toString() {
    return upstream + " -> " + super.toString();
  }
}
