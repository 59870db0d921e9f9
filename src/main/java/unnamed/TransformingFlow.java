package unnamed;

public final class TransformingFlow extends v6 {
  public final TaskExecutor upstream;

  public TransformingFlow(TaskExecutor upstream, pa context, int capacity, u5 overflow) {
    super(context, capacity, overflow);
    this.upstream = upstream;
  }

  @Override
  public final Object a(l00 scope, ha sink) {
    Object result = emit(new SuspendingEmitter(scope), (ja) sink);
    return result == xa.COROUTINE_SUSPENDED ? result : oa0.a;
  }

  public final Object emit(jj collector, ja continuation) {
    Object result = upstream.j(collector, continuation);
    return result == xa.COROUTINE_SUSPENDED ? result : oa0.a;
  }

  @Override
  public final Object j(jj collector, ja continuation) {
    if (this.g != -3) {
      Object result = super.j(collector, continuation);
      return result == xa.COROUTINE_SUSPENDED ? result : oa0.a;
    }

    pa originalContext = continuation.d();
    pa combinedContext;
    if (!(Boolean) this.f.h(Boolean.FALSE, new d8(2))) {
      combinedContext = originalContext.j(this.f);
    } else {
      combinedContext = ProfileConstants.y(originalContext, this.f, false);
    }

    if (Equality.d(combinedContext, originalContext)) {
      Object result = emit(collector, continuation);
      return result == xa.COROUTINE_SUSPENDED ? result : oa0.a;
    }

    JsonUtils key = JsonUtils.g;
    if (!Equality.d(combinedContext.l(key), originalContext.l(key))) {
      Object result = super.j(collector, continuation);
      return result == xa.COROUTINE_SUSPENDED ? result : oa0.a;
    }

    pa emitterContext = continuation.d();
    jj wrappedCollector = (collector instanceof SuspendingEmitter) ? collector : new qj(collector, emitterContext);
    k6 block = new k6(this, null, 2);

    Object result = ProfileUtils.runSuspending(combinedContext, wrappedCollector, ProfileConstants.M(combinedContext), block, continuation);
    return result == xa.COROUTINE_SUSPENDED ? result : oa0.a;
  }

  @Override
  public final String toString() {
    return upstream + " -> " + super.toString();
  }
}
