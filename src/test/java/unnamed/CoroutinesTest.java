/*
 * Tests the package's coroutine, channel, flow, job, future and lock classes directly from Java
 * under Robolectric. Suspending functions are called with a Continuation and return either a value
 * or the COROUTINE_SUSPENDED marker. Recorder captures what a continuation is resumed with.
 * SharedUtils.runBlockingAwait waits for a suspending block and returns its result or rethrows its
 * failure. Several tests set or read internal fields between steps to check intermediate states.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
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
public class CoroutinesTest {
    /** Records how it was resumed. */
    static final class Recorder implements Continuation<Object> {
        /**
         * Keeps every resumeWith argument in call order, and the tests compare the list with
         * List.of.
         */
        final List<Object> results = new ArrayList<>();
        @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        @Override public void resumeWith(Object result) { results.add(result); }
    }

    @Test
    public void contextPlusKeepsInterceptorOutermostAndGetMinusByKey() {
        unnamed.EmptyCoroutineContext e = unnamed.EmptyCoroutineContext.INSTANCE;
        CompletionSignal job = new CompletionSignal();
        // The empty context holds no job, yet it returns itself when asked with itself as the key,
        // and minusKey of itself gives Kotlin's EmptyCoroutineContext.
        assertNull(e.get(JobElement.KEY));
        assertSame(e, e.get(e));
        assertSame(EmptyCoroutineContext.INSTANCE, e.minusKey(e));
        // Adding the empty context and a job must still leave the dispatcher as the last element
        // fold visits, so the interceptor stays outermost.
        CoroutineContext ctx = DispatcherPool.DEFAULT.plus(e).plus(job);
        assertSame(DispatcherPool.DEFAULT, ctx.fold(null, (acc, el) -> el));
        assertSame(job, ctx.get(JobElement.KEY));
        assertNull(ctx.minusKey(JobElement.KEY).get(JobElement.KEY));
        CompletionSignal other = new CompletionSignal();
        // A second job replaces the first under the same key: the lookup returns the new one and
        // fold still counts 3 elements, so no element is added.
        CoroutineContext replaced = ctx.plus(other);
        assertSame(other, replaced.get(JobElement.KEY));
        assertEquals(3, (int) replaced.fold(0, (n, el) -> (Integer) n + 1));
        // ReduceFunction joins the accumulated text and an element's string with a comma and a
        // space; the default dispatcher prints as Dispatchers.Default.
        assertEquals("a, Dispatchers.Default", new ReduceFunction(0).invoke("a", DispatcherPool.DEFAULT));
    }

    @Test
    public void mainDelayOptInLoadsWithoutAMainDispatcher() throws Exception {
        List<URL> path = new ArrayList<>();
        // Rebuilds the class path for a separate loader whose parent is the platform loader, so
        // MainDispatcherConfig is loaded fresh with the property set and outside Robolectric's
        // loader.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) path.add(new File(entry).toURI().toURL());
        System.setProperty("kotlinx.coroutines.main.delay", "true");
        // Outside Robolectric no main looper is prepared, so there is no main dispatcher.
        try (URLClassLoader plain = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Passing true to forName runs the static initializer; value 0 is expected when the
            // opt-in is set but no main dispatcher exists.
            assertEquals(0, Class.forName("unnamed.MainDispatcherConfig", true, plain).getField("value").getInt(null));
        } finally {
            // The property is cleared in finally so later tests see the default setting.
            System.clearProperty("kotlinx.coroutines.main.delay");
        }
    }

    @Test
    public void runBlockingAwaitGivesResultAndRethrows() {
        // A block that returns without suspending gives back its value; a thrown RuntimeException
        // must come out as a RuntimeException whose cause is the original IOException.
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
        // The upstream counts from 1 to 100 through SuspendingCounter, so any emit may suspend on
        // the four-slot buffer and resume later.
        ValueFlow upstream = (collector, cont) -> new SuspendingCounter(collector, 100, cont).invokeSuspend(null);
        TransformingFlow flow = new TransformingFlow(upstream, EmptyCoroutineContext.INSTANCE, 4, OverflowPolicy.SUSPEND);
        List<Object> got = new ArrayList<>();
        // Collected through runBlockingAwait so that suspensions on the buffer can resume; order
        // must be kept, with 1 first and 100 last.
        SharedUtils.runBlockingAwait((recv, cont) -> flow.collect((v, c) -> { got.add(v); return Unit.INSTANCE; }, (Continuation) cont));
        assertEquals(100, got.size());
        assertEquals(1, got.get(0));
        assertEquals(100, got.get(99));
        List<Object> direct = new ArrayList<>();
        // Capacity -3 with the SUSPEND policy is expected to bypass the buffer: collecting with a
        // bare Recorder returns Unit at once, having seen all 100 values.
        TransformingFlow unbuffered = new TransformingFlow(upstream, EmptyCoroutineContext.INSTANCE, -3, OverflowPolicy.SUSPEND);
        assertSame(Unit.INSTANCE, unbuffered.collect((v, c) -> { direct.add(v); return Unit.INSTANCE; }, new Recorder()));
        assertEquals(100, direct.size());
        // toString must end with the capacity the flow was built with.
        assertTrue(flow.toString().endsWith(" -> TransformingFlow[capacity=4]"));
        // Fusing with -3 and nothing else changed gives back the same flow object; asking for
        // Integer.MAX_VALUE yields a ChannelFlow with exactly that capacity.
        assertSame(flow, SharedUtils.fuseChannelFlow(flow, EmptyCoroutineContext.INSTANCE, -3, OverflowPolicy.SUSPEND, 0));
        assertEquals(Integer.MAX_VALUE, ((ChannelFlow) SharedUtils.fuseChannelFlow(flow, EmptyCoroutineContext.INSTANCE, Integer.MAX_VALUE, OverflowPolicy.SUSPEND, 0)).capacity);
    }

    /** Emits 1..n, suspending wherever emit suspends. */
    static final class SuspendingCounter extends ContinuationImpl {
        /**
         * i is a field of the frame rather than a local, so a resumed invokeSuspend carries on
         * after the last number emitted instead of starting again from 1.
         */
        final ValueCollector collector; final int n; int i;
        SuspendingCounter(ValueCollector collector, int n, Continuation completion) { super(completion); this.collector = collector; this.n = n; }
        @Override public Object invokeSuspend(Object result) {
            while (i < n) {
                i++;
                // When emit suspends, the marker is passed up so the caller suspends too;
                // resumption re-enters this loop with i kept.
                if (collector.emit(i, this) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
            // Unit means the body finished after n emits.
            return Unit.INSTANCE;
        }
    }

    @Test
    public void receiveTakesSentWaitsAndSeesClose() {
        BufferChannel ch = new BufferChannel(4);
        ChannelReceiver rx = new ChannelReceiver(ch);
        Recorder rec = new Recorder();
        // hasNext on an empty channel suspends; the send that follows must resume the waiting
        // receiver with true and leave b in the receiver's state.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), rx.hasNext(rec));
        assertSame(Unit.INSTANCE, ch.send(rec, "b"));
        assertEquals(List.of(Boolean.TRUE), rec.results);
        assertEquals("b", rx.state);
        // The state is reset by hand so the next hasNext reads the channel, which by then is
        // closed with no cause: it returns false and the state becomes CLOSED.
        rx.state = ChannelSymbols.NO_RESULT;
        ch.close(null);
        assertEquals(Boolean.FALSE, rx.hasNext(rec));
        assertSame(ChannelSymbols.CLOSED, rx.state);

        BufferChannel failed = new BufferChannel(4);
        IOException cause = new IOException("gone");
        // A channel closed with a cause makes hasNext throw that same cause instead of returning
        // false.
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
        ChildHandleNode node = new ChildHandleNode(new CompletionSignal());
        try {
            // getJob before job is set is expected to throw an IllegalStateException whose message
            // mentions job.
            node.getJob();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("job"));
        }
        node.job = job;
        job.addNode(node);
        // With the node as the job's only node, notifyCompletion is expected to leave the job's
        // STATE at BOOLEAN_TRUE.
        node.notifyCompletion();
        assertSame(ProfileUtils.BOOLEAN_TRUE, JobBase.STATE.get(job));
        assertTrue(node.toString().matches("ChildHandleNode@[0-9a-f]+\\[job@[0-9a-f]+\\]"));
        ChildHandleNode second = new ChildHandleNode(new CompletionSignal());
        second.job = job;
        // With two nodes, completing the first marks it removed and leaves a NodeList whose next
        // node is second.
        job.addNode(node);
        job.addNode(second);
        node.notifyCompletion();
        assertTrue(node.isRemoved());
        assertSame(second, ((NodeList) JobBase.STATE.get(job)).nextNode());
    }

    @Test
    public void childFailureCancelsParentAndParentCancelReachesChild() {
        CompletionSignal parent = new CompletionSignal();
        // A child built with the parent and true is expected to stop being active once the parent
        // is cancelled.
        StandaloneTask child = new StandaloneTask(parent, true);
        assertTrue(parent.cancel(new IOException("stop")));
        assertFalse(child.isActive());
        CompletionSignal parent2 = new CompletionSignal();
        ChildHandleNode up = new ChildHandleNode(new CompletionSignal());
        up.job = parent2;
        // onError on a node linked to parent2 must return true and complete parent2, so a child's
        // failure reaches its parent.
        assertTrue(up.onError(new IOException("child failed")));
        assertTrue(parent2.isCompleted());
    }

    @Test
    public void backgroundHandlerLoadsOnceUnderLock() {
        BackgroundMessageHandler h = new BackgroundMessageHandler(0);
        int[] loads = {0};
        // The loader counts its calls; loads must still be 1 after two runs.
        SyncState state = new SyncState(cont -> ++loads[0]);
        h.primary = new AsyncLock();
        h.secondary = new CompletionSignal();
        int[] inits = {0};
        // One initializer, counted the same way, must also run only once.
        kotlin.jvm.functions.Function1<Object, Object> init = c -> ++inits[0];
        h.tertiary = List.of(init);
        h.extra = state;
        // Calls runSuspending twice within one blocking run and skips the second call if the first
        // suspends.
        Function2<Object, Object, Object> twice = new Function2<Object, Object, Object>() {
            @Override public Object invoke(Object recv, Object cont) {
                Object r = h.runSuspending((Continuation) cont);
                return r == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? r : h.runSuspending((Continuation) cont);
            }
        };
        SharedUtils.runBlockingAwait(twice);
        // After both runs: one load, one init, a latest result of 1, secondary completed and the
        // lock's owner back at NO_OWNER.
        assertEquals(1, loads[0]);
        assertEquals(1, inits[0]);
        assertEquals(1, state.results.getLatest().value);
        assertTrue(((JobBase) h.secondary).isCompleted());
        assertSame(SharedUtils.NO_OWNER, ((AsyncLock) h.primary).owner);
    }

    @Test
    public void futuresCompareAndSetAndScheduledDelegate() throws Exception {
        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
        DelegatingScheduledFuture f = new DelegatingScheduledFuture(c -> scheduler.schedule(c, 5, TimeUnit.SECONDS));
        // Read just after scheduling, the 5-second delay truncates to 4 or 5 seconds.
        long delay = f.getDelay(TimeUnit.SECONDS);
        assertTrue(delay >= 4 && delay <= 5);
        DelegatingScheduledFuture later = new DelegatingScheduledFuture(c -> scheduler.schedule(c, 1, TimeUnit.HOURS));
        // casValue moves from null to v once; the second attempt, null to w, fails because the
        // value is no longer null.
        assertTrue(AbstractFutureBase.HELPER.casValue(later, null, "v"));
        assertFalse(AbstractFutureBase.HELPER.casValue(later, null, "w"));
        // This two-argument casListeners is expected to put Marker.TOMBSTONE in place of the
        // listener list.
        assertTrue(AbstractFutureBase.HELPER.casListeners(later, null));
        assertSame(Marker.TOMBSTONE, later.listeners);
        // Cancelling the wrapper must also cancel the scheduled future it delegates to.
        assertTrue(f.cancel(true));
        assertTrue(f.future.isCancelled());
        ExecutorHolder holder = new ExecutorHolder(Runnable::run);
        // An ExecutorTask run through a direct executor after 10 ms should complete the future
        // with null well inside the two-second wait.
        assertNull(new DelegatingScheduledFuture(c -> scheduler.schedule(new ExecutorTask(holder, () -> {}, c, 0), 10, TimeUnit.MILLISECONDS)).get(2, TimeUnit.SECONDS));
        // shutdownNow drops the hour-long schedule so the pool thread does not outlive the test.
        scheduler.shutdownNow();
    }

    @Test
    public void withContextRunsOnTheOtherDispatcherAndFrameResumesCompletion() {
        // Returns the name of the thread the body runs on, so the dispatcher choice can be
        // checked.
        CoroutineBody threadName = new CoroutineBody() {
            @Override public Object run(Object receiver, Continuation cont) { return Thread.currentThread().getName(); }
        };
        // Switching to DispatcherPool.DEFAULT must run the body on a thread named
        // DefaultDispatcher; the empty context keeps the calling thread.
        assertEquals("DefaultDispatcher", SharedUtils.runBlockingAwait((r, c) -> SharedUtils.runWithContext(DispatcherPool.DEFAULT, threadName, (Continuation) c)));
        assertEquals(Thread.currentThread().getName(), SharedUtils.runBlockingAwait((r, c) -> SharedUtils.runWithContext(EmptyCoroutineContext.INSTANCE, threadName, (Continuation) c)));
        Recorder rec = new Recorder();
        // Each continuation runs its block on resumeWith and resumes rec with the outcome: done
        // from the first, and again read back from the second frame's result.
        new SuspendingContinuation((recv, frame) -> "done", rec).resumeWith(Unit.INSTANCE);
        new ResumableContinuation((recv, frame) -> ((ResumableContinuation) frame).result, rec).resumeWith("again");
        assertEquals(List.of("done", "again"), rec.results);
        java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
        String[] thread = new String[1];
        // The block may run on another thread, so a latch waits up to five seconds for it before
        // the thread name is checked.
        SharedUtils.launchJob(() -> EmptyCoroutineContext.INSTANCE, (r, c) -> { thread[0] = Thread.currentThread().getName(); ran.countDown(); return Unit.INSTANCE; });
        try {
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals("DefaultDispatcher", thread[0]);
    }

    @Test
    public void awaitCloseOutsideProducerAndConsumeCancelsOnCollectorFailure() {
        // A handle never started as a producer must refuse awaitClose with exactly this message.
        ProducerHandle stranger = new ProducerHandle(EmptyCoroutineContext.INSTANCE, new BufferChannel(1));
        try {
            SharedUtils.runBlockingAwait((r, c) -> SharedUtils.awaitClose(stranger, () -> {}, (Continuation) c));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("awaitClose() can only be invoked from the producer context", e.getMessage());
        }
        ProducerHandle closing = new ProducerHandle(EmptyCoroutineContext.INSTANCE, new BufferChannel(1));
        boolean[] blockRan = {false};
        // Started in the producer context, awaitClose suspends; its block runs only once the
        // buffer closes, and closing also completes the handle.
        closing.start(StartMode.DEFAULT, closing, (r, c) -> SharedUtils.awaitClose(closing, () -> blockRan[0] = true, (Continuation) c));
        assertFalse(blockRan[0]);
        closing.buffer.close(null);
        assertTrue(blockRan[0]);
        assertTrue(closing.isCompleted());

        // Two values are buffered before consumption, and the collector throws on b.
        ProducerHandle producer = new ProducerHandle(EmptyCoroutineContext.INSTANCE, new BufferChannel(4));
        producer.send(new Recorder(), "a");
        producer.send(new Recorder(), "b");
        List<Object> got = new ArrayList<>();
        IOException boom = new IOException("collector");
        try {
            SharedUtils.runBlockingAwait((r, c) -> SharedUtils.consumeChannel((v, k) -> {
                got.add(v);
                if ("b".equals(v)) throw new RuntimeException(boom);
                return Unit.INSTANCE;
            }, producer, true, (Continuation) c));
            fail();
        } catch (RuntimeException e) {
            assertSame(boom, e.getCause());
        }
        assertEquals(List.of("a", "b"), got);
        // With true passed, consumption is expected to cancel the producer: the buffer's failure
        // is a CancellationException whose cause's cause is boom, and the producer is no longer
        // active.
        Throwable cancel = producer.buffer.receiveFailure();
        assertTrue(cancel instanceof java.util.concurrent.CancellationException);
        assertSame(boom, cancel.getCause().getCause());
        assertFalse(producer.isActive());
    }

    @Test
    public void invokeAllRunsEveryCleanUpAndKeepsTheFirstFailure() {
        // Both clean-ups throw. The first failure must be rethrown with the second attached as
        // suppressed, yet both migrations still run in list order, so d becomes d+1+2.
        IllegalStateException a = new IllegalStateException("A");
        IllegalStateException b = new IllegalStateException("B");
        List<DataMigration> migrations = List.of(migration("+1", a), migration("+2", b));
        Object[] migrated = new Object[1];
        try {
            SharedUtils.runBlockingAwait((r, c) -> ProfileUtils.invokeAll(migrations, (t, k) -> migrated[0] = t.apply("d", k), (Continuation) c));
            fail();
        } catch (IllegalStateException e) {
            assertSame(a, e);
            assertSame(b, e.getSuppressed()[0]);
        }
        assertEquals("d+1+2", migrated[0]);
    }

    /**
     * Builds a migration that always applies, appends suffix to the data and throws the given
     * exception from cleanUp.
     */
    private static DataMigration migration(String suffix, RuntimeException onCleanUp) {
        return new DataMigration() {
            @Override public Object shouldMigrate(Object data, Continuation c) { return true; }
            @Override public Object migrate(Object data, Continuation c) { return data + suffix; }
            @Override public Object cleanUp(Continuation c) { throw onCleanUp; }
        };
    }

    @Test
    public void uncaughtFailureReachesHandlersThenThread() {
        List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.currentThread().getUncaughtExceptionHandler();
        // Installs a handler on this thread that records failures; finally restores the old one
        // and removes the throwing service so later tests are unaffected.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> seen.add(e));
        RuntimeException handlerFailure = new RuntimeException("handler");
        ExceptionHandlerService throwing = e -> { throw handlerFailure; };
        ExceptionHandlers.handlers.add(throwing);
        RuntimeException e = new RuntimeException("e");
        try {
            // Expected result: first a wrapper for the handler's own failure, caused by it and
            // carrying e as suppressed, then e itself, which gains a ContextDiagnostic as a
            // suppressed entry.
            SharedUtils.handleUncaughtException(EmptyCoroutineContext.INSTANCE, e);
        } finally {
            ExceptionHandlers.handlers.remove(throwing);
            Thread.currentThread().setUncaughtExceptionHandler(old);
        }
        assertEquals(2, seen.size());
        assertEquals("Exception while trying to handle coroutine exception", seen.get(0).getMessage());
        assertSame(handlerFailure, seen.get(0).getCause());
        assertSame(e, seen.get(0).getSuppressed()[0]);
        assertSame(e, seen.get(1));
        assertTrue(e.getSuppressed()[0] instanceof ContextDiagnostic);
    }

    @Test
    public void lockHandOffClearsOwnerOnlyWhenClaimed() {
        AsyncLock lock = new AsyncLock();
        lock.owner = "holder";
        Recorder rec = new Recorder();
        // A new PendingContinuation has no result yet, so getResult reports COROUTINE_SUSPENDED.
        PendingContinuation pending = new PendingContinuation(1, rec);
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), pending.getResult());
        DelegatingCallback waiter = new DelegatingCallback(lock, pending);
        // While the owner is still holder, tryResume claims the hand-off by returning a token and
        // clearing owner; completeResume then delivers Unit to rec.
        Object token = waiter.tryResume(Unit.INSTANCE, null);
        assertNotNull(token);
        assertNull(lock.owner);
        waiter.completeResume(token);
        assertEquals(List.of(Unit.INSTANCE), rec.results);
        // Once another owner is set, a second tryResume must fail with null and leave that owner
        // in place.
        lock.owner = "next";
        assertNull(waiter.tryResume(Unit.INSTANCE, null));
        assertEquals("next", lock.owner);
        try {
            // toSegment on the sentinel is expected to throw with this message.
            ProfileUtils.toSegment(CoroutineHelpers.SENTINEL);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Does not contain segment", expected.getMessage());
        }
    }

    @Test
    public void smallUtilities() {
        try {
            // Radix 40 is above 36, so checkRadix throws with the valid range in its message.
            SharedUtils.checkRadix(40);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("radix 40 was not in valid range 2..36", e.getMessage());
        }
        assertEquals(Long.valueOf(123), LongParser.parseLong("123"));
        assertTrue(ListUtils.listOf().isEmpty());
        // Setting index 9 on a capacity-4 array grows it, and size becomes 10, one past the
        // highest index set; reading index 20, past the end, gives null.
        GrowableArray a = new GrowableArray(4);
        a.set(1, "x");
        a.set(9, "y");
        assertEquals(10, a.size());
        assertEquals("x", a.get(1));
        assertNull(a.get(20));
    }
}
