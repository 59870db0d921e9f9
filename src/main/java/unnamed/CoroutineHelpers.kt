package unnamed

import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionBase

/** Static helpers of the coroutine machinery. */
object CoroutineHelpers {
    /** Marks a closed segment list, where no segment is. */
    @JvmField val SENTINEL = ResultHolder(15, "CLOSED")

    /** Runs block at once in this thread; the scope job takes its result, and suspends the caller while children run. */
    @JvmStatic
    fun startUndispatched(receiver: Any?, completion: Any?, block: Function2<Any?, Any?, Any?>): Any? {
        val r = try { block.invoke(receiver, completion) } catch (e: Throwable) { FailedState(e, false) }
        if (r === COROUTINE_SUSPENDED) return r
        val job = completion as JobBase
        if (!job.completeBody(r)) return COROUTINE_SUSPENDED
        val s = job._state
        if (s is FailedState) throw s.cause
        return ProfileUtils.unwrapResult(s)
    }

    @JvmStatic
    fun cancellableContinuation(cont: Continuation<*>): PendingContinuation =
        PendingContinuation(1, cont).also { it.initCancellability() }

    /** a + b; no element here is copied per coroutine, so nothing else is folded in. */
    @JvmStatic
    fun foldCopies(a: CoroutineContext, b: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext = a + b

    @JvmStatic
    fun resumeCancellable(cont: Continuation<*>, value: Any?) {
        @Suppress("UNCHECKED_CAST")
        (cont as Continuation<Any?>).resumeWith(Result.success(value))
    }

    @JvmStatic
    fun toResult(state: Any?): Result<Any?> =
        if (state is FailedState) Result.failure(state.cause) else Result.success(ProfileUtils.unwrapResult(state))

    @JvmStatic
    fun threadContextCount(context: CoroutineContext): Int = context.fold(0) { n, e -> if (e is ThreadContextElement) n + 1 else n }

    /** Installs the thread-local values of the context's elements; returns what restoreThreadContext puts back. */
    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        val olds = ArrayList<Pair<ThreadContextElement, Any?>>()
        context.fold(Unit) { _, e -> if (e is ThreadContextElement) olds.add(e to e.updateThreadContext(context)) }
        return olds
    }

    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        @Suppress("UNCHECKED_CAST")
        (oldState as? List<Pair<ThreadContextElement, Any?>>)?.asReversed()?.forEach { it.first.restoreThreadContext(context, it.second) }
    }

    @JvmStatic
    fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) element else context.fold(element as CoroutineContext, ReduceFunction(1) as (CoroutineContext, CoroutineContext.Element) -> CoroutineContext)

    @JvmStatic
    fun checkArity(arity: Int, block: Any?) {
        val ok = if (block is FunctionBase<*>) block.arity == arity else block is Function2<*, *, *>
        if (!ok) throw ClassCastException("$block cannot be cast to kotlin.jvm.functions.Function$arity")
    }

    @JvmStatic
    fun hexIdentity(o: Any?): String = Integer.toHexString(System.identityHashCode(o))
}

/** An element that sets a thread-local value while its coroutine runs. */
interface ThreadContextElement : CoroutineContext.Element {
    fun updateThreadContext(context: CoroutineContext): Any?
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?)
}

interface ValueCollector { suspend fun emit(value: Any?) }

interface ValueFlow { suspend fun collect(collector: ValueCollector) }

/** A collector that only rethrows its error. */
class FailingCollector(@JvmField val error: Throwable) : ValueCollector {
    override suspend fun emit(value: Any?) = throw error
}

fun interface CloseBlock { fun run() }

/** Resumes the waiting awaitClose once the channel closes. */
class CloseResumer(private val cancellable: PendingContinuation) : Runnable {
    override fun run() = cancellable.resume(Unit, null)
}

enum class OverflowPolicy { SUSPEND }

/** A block that runs as a suspend function of its receiver, and can be made into a fresh frame. */
abstract class CoroutineBody : Function2<Any?, Any?, Any?> {
    abstract suspend fun run(receiver: Any?): Any?

    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?, completion: Any?): Any? =
        (suspend { run(receiver) }).startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)

    @Suppress("UNCHECKED_CAST")
    fun create(receiver: Any?, completion: Continuation<*>): Continuation<Unit> =
        (suspend { run(receiver) }).createCoroutineUnintercepted(completion as Continuation<Any?>)
}

/** Runs a channel flow: a producer coroutine fills a channel that this coroutine drains into the collector. */
class CollectBlock(private val collector: ValueCollector, private val flow: ChannelFlow, unused: Continuation<*>?, arity: Int) : CoroutineBody() {
    override suspend fun run(receiver: Any?): Any? {
        val scope = receiver as JobBase
        val producer = ProducerHandle(scope.context + flow.context, BufferChannel(flow.capacity))
        producer.start(StartMode.DEFAULT, producer, ProduceBlock(flow))
        SharedUtils.consumeChannel(collector, producer, true)
        return Unit
    }
}

class ProduceBlock(private val flow: ChannelFlow) : CoroutineBody() {
    override suspend fun run(receiver: Any?): Any? = flow.produce(receiver as ProducerHandle)
}

/** The block that collects a TransformingFlow's upstream into the collector it receives. */
class FlowEmitBlock(private val flow: TransformingFlow, unused: Continuation<*>?, arity: Int) : CoroutineBody() {
    override suspend fun run(receiver: Any?): Any? = flow.emit(receiver as ValueCollector)
}

/** Emits into collector in the collector's own context. */
class UndispatchedContextCollector(private val collector: ValueCollector, private val emitContext: CoroutineContext) : ValueCollector {
    private val count = CoroutineHelpers.threadContextCount(emitContext)
    private val emitBlock = object : CoroutineBody() {
        override suspend fun run(receiver: Any?): Any? { collector.emit(receiver); return Unit }
    }

    override suspend fun emit(value: Any?) {
        suspendCoroutineUninterceptedOrReturn<Any?> { ProfileUtils.runSuspending(emitContext, value, count, emitBlock, it) }
    }
}

/** Reports context as its context and hands the result to completion. */
class ScopedContinuation(private val completion: Continuation<*>, override val context: CoroutineContext) : Continuation<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun resumeWith(result: Result<Any?>) = (completion as Continuation<Any?>).resumeWith(result)
}

class RestrictedContinuation(private val completion: Continuation<*>) : Continuation<Any?> by (completion as Continuation<Any?>)

/** An interceptor that runs resumed continuations through dispatch. */
abstract class Dispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    abstract fun dispatch(context: CoroutineContext, block: Runnable)
    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = InterceptedContinuation(this, continuation)
}

/** A failure of the dispatcher itself, as opposed to one of the dispatched block. */
class DispatchFailure(@JvmField val wrapped: Throwable) : RuntimeException(wrapped)

class InterceptedContinuation<T>(private val interceptor: ContinuationInterceptor, private val impl: Continuation<T>) : Continuation<T> {
    override val context: CoroutineContext get() = impl.context
    override fun resumeWith(result: Result<T>) {
        try {
            (interceptor as Dispatcher).dispatch(context, Runnable { impl.resumeWith(result) })
        } catch (e: Throwable) {
            throw DispatchFailure(e)
        }
    }
}

/** The default dispatcher: a pool of daemon threads. */
class DispatcherPool(threads: Int) : Dispatcher() {
    private val pool: ExecutorService = Executors.newFixedThreadPool(threads) { r -> Thread(r, "DefaultDispatcher").apply { isDaemon = true } }
    override fun dispatch(context: CoroutineContext, block: Runnable) = pool.execute(block)
    override fun toString() = "Dispatchers.Default"

    companion object {
        @JvmField val DEFAULT = DispatcherPool(PlatformConstants.AVAILABLE_PROCESSORS)
    }
}

/** A thread's own event loop: runBlockingAwait runs its queued tasks on that thread. */
class ThreadLoops(private val thread: Thread) : Dispatcher() {
    private val queue = LinkedBlockingQueue<Runnable>()
    private var useCount = 0L

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
        LockSupport.unpark(thread)
    }

    fun incrementUseCount(unconfined: Boolean) { useCount++ }
    fun decrementUseCount(unconfined: Boolean) {
        if (--useCount <= 0L) LOOPS.remove()
    }

    /** Runs one queued task; returns 0 when more are waiting, else how long the thread may park. */
    fun processNextEvent(): Long {
        queue.poll()?.run()
        return if (queue.isEmpty()) Long.MAX_VALUE else 0L
    }

    companion object {
        private val LOOPS = ThreadLocal<ThreadLoops>()
        @JvmStatic
        fun currentLoop(): ThreadLoops = LOOPS.get() ?: ThreadLoops(Thread.currentThread()).also { LOOPS.set(it) }
    }
}

interface ExceptionHandlerService { fun handleException(e: Throwable) }

/** The registered handler services (from ServiceLoader, or added at run time). */
object ExceptionHandlers {
    @JvmField val handlers: MutableList<ExceptionHandlerService> =
        CopyOnWriteArrayList(ServiceLoader.load(ExceptionHandlerService::class.java).toList())
}

/** Names the coroutine context of an uncaught failure; it has no stack of its own. */
class ContextDiagnostic(@Transient @JvmField val context: CoroutineContext) : RuntimeException() {
    override val message: String get() = context.toString()
    override fun fillInStackTrace(): Throwable = this
}
