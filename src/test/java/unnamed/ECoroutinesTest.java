package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECoroutinesTest {
    /** Records how it was resumed. */
    static final class Recorder implements Continuation<Object> {
        final List<Object> results = new ArrayList<>();
        @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        @Override public void resumeWith(Object result) { results.add(result); }
    }

    @Test
    public void contextPlusKeepsInterceptorOutermostAndGetMinusByKey() {
        unnamed.EmptyCoroutineContext e = unnamed.EmptyCoroutineContext.INSTANCE;
        CompletionSignal job = new CompletionSignal();
        assertNull(e.get(JobElement.KEY));
        assertSame(e, e.get(e));
        assertSame(EmptyCoroutineContext.INSTANCE, e.minusKey(e));
        CoroutineContext ctx = DispatcherPool.DEFAULT.plus(e).plus(job);
        assertSame(DispatcherPool.DEFAULT, ctx.fold(null, (acc, el) -> el));
        assertSame(job, ctx.get(JobElement.KEY));
        assertNull(ctx.minusKey(JobElement.KEY).get(JobElement.KEY));
        assertEquals("a, Dispatchers.Default", new ReduceFunction(0).invoke("a", DispatcherPool.DEFAULT));
    }

    @Test
    public void runBlockingAwaitGivesResultAndRethrows() {
        assertEquals(42, SharedUtils.runBlockingAwait((recv, cont) -> 42));
        IOException boom = new IOException("boom");
        try {
            SharedUtils.runBlockingAwait((recv, cont) -> { throw new RuntimeException(boom); });
            fail();
        } catch (RuntimeException e) {
            assertSame(boom, e.getCause());
        }
    }

    @Test
    public void channelFlowCollectsThroughBufferInOrder() {
        ValueFlow upstream = (collector, cont) -> new SuspendingCounter(collector, 100, cont).invokeSuspend(null);
        TransformingFlow flow = new TransformingFlow(upstream, EmptyCoroutineContext.INSTANCE, 4, OverflowPolicy.SUSPEND);
        List<Object> got = new ArrayList<>();
        SharedUtils.runBlockingAwait((recv, cont) -> flow.collect((v, c) -> { got.add(v); return Unit.INSTANCE; }, (Continuation) cont));
        assertEquals(100, got.size());
        assertEquals(1, got.get(0));
        assertEquals(100, got.get(99));
        assertTrue(flow.toString().endsWith(" -> TransformingFlow[capacity=4]"));
        assertSame(flow, SharedUtils.fuseChannelFlow(flow, EmptyCoroutineContext.INSTANCE, -3, OverflowPolicy.SUSPEND, 0));
        assertEquals(Integer.MAX_VALUE, ((ChannelFlow) SharedUtils.fuseChannelFlow(flow, EmptyCoroutineContext.INSTANCE, Integer.MAX_VALUE, OverflowPolicy.SUSPEND, 0)).capacity);
    }

    /** Emits 1..n, suspending wherever emit suspends. */
    static final class SuspendingCounter extends ContinuationImpl {
        final ValueCollector collector; final int n; int i;
        SuspendingCounter(ValueCollector collector, int n, Continuation completion) { super(completion); this.collector = collector; this.n = n; }
        @Override public Object invokeSuspend(Object result) {
            while (i < n) {
                i++;
                if (collector.emit(i, this) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
            return Unit.INSTANCE;
        }
    }

    @Test
    public void receiveTakesSentWaitsAndSeesClose() {
        BufferChannel ch = new BufferChannel(4, OverflowPolicy.SUSPEND);
        ChannelReceiver rx = new ChannelReceiver(ch);
        Recorder rec = new Recorder();
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), rx.hasNext(rec));
        assertSame(Unit.INSTANCE, ch.send(rec, "b"));
        assertEquals(List.of(Boolean.TRUE), rec.results);
        assertEquals("b", rx.state);
        rx.state = ChannelSymbols.NO_RESULT;
        ch.close(null);
        assertEquals(Boolean.FALSE, rx.hasNext(rec));
        assertSame(ChannelSymbols.CLOSED, rx.state);

        BufferChannel failed = new BufferChannel(4, OverflowPolicy.SUSPEND);
        IOException cause = new IOException("gone");
        failed.close(cause);
        try {
            new ChannelReceiver(failed).hasNext(rec);
            fail();
        } catch (Throwable t) {
            assertSame(cause, t);
        }
    }

    @Test
    public void notifyCompletionRemovesNodeFromJob() {
        CompletionSignal job = new CompletionSignal();
        ErrorCompletion node = new ErrorCompletion(new CompletionSignal());
        try {
            node.getJob();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("job"));
        }
        node.job = job;
        job.addNode(node);
        node.notifyCompletion();
        assertSame(ProfileUtils.BOOLEAN_TRUE, JobBase.STATE.get(job));
        assertTrue(node.toString().matches("ErrorCompletion@[0-9a-f]+\\[job@[0-9a-f]+\\]"));
        ErrorCompletion second = new ErrorCompletion(new CompletionSignal());
        second.job = job;
        job.addNode(node);
        job.addNode(second);
        node.notifyCompletion();
        assertTrue(node.isRemoved());
        assertSame(second, ((ChildHandle) JobBase.STATE.get(job)).nextNode());
    }

    @Test
    public void childFailureCancelsParentAndParentCancelReachesChild() {
        CompletionSignal parent = new CompletionSignal();
        CompletionSignal child = new CompletionSignal(parent);
        assertTrue(parent.cancel(new IOException("stop")));
        assertFalse(child.isActive());
        CompletionSignal parent2 = new CompletionSignal();
        ErrorCompletion up = new ErrorCompletion(new CompletionSignal());
        up.job = parent2;
        assertTrue(up.onError(new IOException("child failed")));
        assertTrue(parent2.isCompleted());
    }

    @Test
    public void backgroundHandlerLoadsOnceUnderLock() {
        BackgroundMessageHandler h = new BackgroundMessageHandler(0);
        int[] loads = {0};
        SyncState state = new SyncState(cont -> ++loads[0]);
        h.primary = new AsyncLock();
        h.secondary = new CompletionSignal();
        h.tertiary = new ArrayList<>();
        h.extra = state;
        Function2<Object, Object, Object> twice = new Function2<Object, Object, Object>() {
            @Override public Object invoke(Object recv, Object cont) {
                Object r = h.runSuspending((Continuation) cont);
                return r == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? r : h.runSuspending((Continuation) cont);
            }
        };
        SharedUtils.runBlockingAwait(twice);
        assertEquals(1, loads[0]);
        assertEquals(1, state.results.getLatest().value);
        assertTrue(((JobBase) h.secondary).isCompleted());
        assertFalse(((AsyncLock) h.primary).isLocked());
    }

    @Test
    public void futuresCompareAndSetAndScheduledDelegate() throws Exception {
        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
        DelegatingScheduledFuture f = new DelegatingScheduledFuture(c -> scheduler.schedule(c, 5, TimeUnit.SECONDS));
        long delay = f.getDelay(TimeUnit.SECONDS);
        assertTrue(delay >= 4 && delay <= 5);
        assertTrue(AbstractFutureBase.HELPER.casValue(new DelegatingScheduledFuture(c -> scheduler.schedule(c, 1, TimeUnit.HOURS)), null, "v"));
        assertTrue(f.cancel(true));
        assertTrue(f.future.isCancelled());
        ExecutorHolder holder = new ExecutorHolder(Runnable::run, scheduler);
        assertNull(holder.schedule(() -> {}, 10, TimeUnit.MILLISECONDS).get(2, TimeUnit.SECONDS));
        scheduler.shutdownNow();
    }

    @Test
    public void smallUtilities() {
        try {
            SharedUtils.checkRadix(40);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("radix 40 was not in valid range 2..36", e.getMessage());
        }
        assertEquals(Long.valueOf(123), LongParser.parseLong("123"));
        assertTrue(ListUtils.listOf().isEmpty());
        GrowableArray a = new GrowableArray(4);
        a.set(1, "x");
        a.set(9, "y");
        assertEquals(10, a.size());
        assertEquals("x", a.get(1));
        assertNull(a.get(20));
    }
}
