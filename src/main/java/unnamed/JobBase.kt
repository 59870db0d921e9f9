package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/** A job state that is not final: the empty state, one node or a node list. */
interface Incomplete {
    fun isActive(): Boolean
    fun getList(): NodeList?
}

/** The empty job state, active or not yet started. */
class BoolResult(@JvmField val active: Boolean) : Incomplete {
    override fun isActive() = active
    override fun getList(): NodeList? = null
}

/** The list of a job's completion nodes (head of a circular list). */
class NodeList : LinkedListNode(), Incomplete {
    override fun isActive() = true
    override fun getList() = this
}

/** An Incomplete value given as a job's result is stored boxed, so the job still reads as complete. */
class ResultWrapper(@JvmField val state: Incomplete?)

interface NodeHandle { fun notifyCompletion() }

/** A child's link to its parent: a child failure goes up through onError. */
interface CompletionHandler { fun onError(error: Throwable): Boolean }

fun interface TaskScope { fun scopeContext(): CoroutineContext }

object JobElement {
    @JvmField val KEY = object : CoroutineContext.Key<JobBase> {}
}

enum class StartMode { DEFAULT }

/** A job and the coroutine that completes it (through resumeWith). */
open class JobBase(parentContext: CoroutineContext, active: Boolean) : AbstractCoroutineContextElement(JobElement.KEY), Continuation<Any?> {
    @JvmField @Volatile var _state: Any? = if (active) ProfileUtils.BOOLEAN_TRUE else ProfileUtils.BOOLEAN_FALSE
    @Volatile private var cancelCause: Throwable? = null
    private var pendingFinal: Any? = null
    private var hasPending = false

    final override val context: CoroutineContext = parentContext + this
    private val link: ChildHandleNode? = parentContext[JobElement.KEY]?.let { parent ->
        ChildHandleNode(this).also { it.job = parent; parent.addNode(it) }
    }

    fun isActive(): Boolean = (_state as? Incomplete)?.isActive() == true && cancelCause == null
    fun isCompleted(): Boolean = _state !is Incomplete

    fun cancellationException(): CancellationException {
        val cause = cancelCause ?: (_state as? FailedState)?.cause
        return cause as? CancellationException ?: CancellationException("Job was cancelled").apply { initCause(cause) }
    }

    fun start(mode: StartMode, receiver: Any?, block: Function2<Any?, Any?, Any?>) {
        STATE.compareAndSet(this, ProfileUtils.BOOLEAN_FALSE, ProfileUtils.BOOLEAN_TRUE)
        @Suppress("UNCHECKED_CAST")
        (block as suspend Any?.() -> Any?).createCoroutineUnintercepted(receiver, this).intercepted().resumeWith(Result.success(Unit))
    }

    /** Adds a completion node; if the job is already complete the node runs at once. */
    fun addNode(node: JobNode) {
        while (true) {
            val s = _state
            when {
                s is BoolResult -> if (STATE.compareAndSet(this, s, node)) break
                s is JobNode -> {
                    val list = NodeList()
                    list.addLast(s)
                    if (STATE.compareAndSet(this, s, list)) { list.addLast(node); break }
                }
                s is NodeList -> { s.addLast(node); break }
                else -> { node.onCancelled((s as? FailedState)?.cause); return }
            }
        }
        val cause = cancelCause
        if (cause != null && node.isCompleted()) node.onCancelled(cause)
    }

    /** Starts cancelling: nodes that act on cancelling run now; a job without a body completes at once. */
    open fun cancel(cause: Throwable?): Boolean {
        if (_state !is Incomplete) return false
        val e = cause ?: CancellationException("Job was cancelled")
        synchronized(this) { if (cancelCause != null) return true; cancelCause = e }
        forEachNode(_state) { if (it.isCompleted()) it.onCancelled(e) }
        if (!hasBody()) completeWith(FailedState(e, false))
        return true
    }

    fun cancelCoroutine(cause: Throwable?) = cancel(cause)

    /** Parent cancelled: this child is cancelled too. */
    fun resume(parent: JobBase) { cancel(parent.cancellationException()) }

    open fun hasBody() = true

    final override fun resumeWith(result: Result<Any?>) {
        val e = result.exceptionOrNull()
        val v = result.getOrNull()
        val s = if (e != null) FailedState(e, false) else if (v is Incomplete) ResultWrapper(v) else v
        if (completeBody(s)) afterCompletion(s)
    }

    /** The body finished with s: completes now (true), or once the last child has finished. A cancelled job fails. */
    fun completeBody(result: Any?): Boolean {
        val cancelled = cancelCause
        val s = if (cancelled != null && result !is FailedState) FailedState(cancelled, false) else result
        synchronized(this) {
            if (hasActiveChildren()) {
                pendingFinal = s
                hasPending = true
                return false
            }
        }
        return completeWith(s)
    }

    private fun hasActiveChildren(): Boolean {
        var any = false
        forEachNode(_state) { if (it is ChildHandleNode && !it.delegate.isCompleted()) any = true }
        return any
    }

    /** A child has finished: a body that already finished completes once no child is left. */
    fun childCompleted() {
        val s = synchronized(this) {
            if (!hasPending || hasActiveChildren()) return
            hasPending = false
            val cancelled = cancelCause
            if (cancelled != null && pendingFinal !is FailedState) FailedState(cancelled, false) else pendingFinal
        }
        if (completeWith(s)) afterCompletion(s)
    }

    /** Moves to a final state once and runs the nodes that wait for completion. */
    fun completeWith(s: Any?): Boolean {
        while (true) {
            val cur = _state
            if (cur !is Incomplete) return false
            if (STATE.compareAndSet(this, cur, s)) {
                val cause = (s as? FailedState)?.cause
                val cancelled = cancelCause != null
                forEachNode(cur) { if (!it.isCompleted() || !cancelled && cause != null) it.onCancelled(cause) }
                if (cause != null && cause !is CancellationException) handleFailure(cause)
                link?.notifyCompletion()
                link?.job?.childCompleted()
                return true
            }
        }
    }

    /** A failure goes up to the parent; returns whether someone handled it. */
    protected open fun handleFailure(cause: Throwable): Boolean = link?.onError(cause) ?: false

    protected open fun afterCompletion(state: Any?) {}

    private inline fun forEachNode(s: Any?, f: (JobNode) -> Unit) {
        if (s is JobNode) f(s)
        else if (s is NodeList) {
            var n = s.nextNode()
            while (n !== s) { if (!n.isRemoved && n is JobNode) f(n); n = n.nextNode() }
        }
    }

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<JobBase, Any?> = AtomicReferenceFieldUpdater.newUpdater(JobBase::class.java, Any::class.java, "_state")
    }
}

/** A job with no body, completed by complete(value) or by cancel. */
class CompletionSignal : JobBase(kotlin.coroutines.EmptyCoroutineContext, true) {
    override fun hasBody() = false
    fun complete(value: Any?): Boolean = completeWith(value)
}

/** The coroutine of runBlockingAwait: completion wakes the waiting thread. */
class BlockingTask(context: CoroutineContext, @JvmField val thread: Thread, @JvmField val eventLoop: ThreadLoops?) : JobBase(context, true) {
    override fun afterCompletion(state: Any?) {
        if (Thread.currentThread() !== thread) LockSupport.unpark(thread)
    }
}

/** A launched coroutine: a failure nobody handles goes to the uncaught-exception handlers. */
class StandaloneTask(context: CoroutineContext, active: Boolean) : JobBase(context, active) {
    override fun handleFailure(cause: Throwable): Boolean {
        if (!super.handleFailure(cause)) SharedUtils.handleUncaughtException(context, cause)
        return true
    }
}

/** A job in the caller's context that hands the block's result back to the caller. */
open class ScopeTask(context: CoroutineContext, @JvmField val uCont: Continuation<Any?>) : JobBase(context, true) {
    override fun handleFailure(cause: Throwable) = false
    override fun afterCompletion(state: Any?) {
        uCont.intercepted().resumeWith(CoroutineHelpers.toResult(state))
    }
}

/** withContext on another dispatcher: the caller and the block race to decide who delivers the result. */
class RedispatchTask(context: CoroutineContext, uCont: Continuation<Any?>) : ScopeTask(context, uCont) {
    @JvmField @Volatile var _decision = 0
    override fun afterCompletion(state: Any?) {
        if (DECISION.compareAndSet(this, 0, 2)) return
        super.afterCompletion(state)
    }

    companion object {
        @JvmField
        val DECISION: AtomicIntegerFieldUpdater<RedispatchTask> = AtomicIntegerFieldUpdater.newUpdater(RedispatchTask::class.java, "_decision")
    }
}

/** withContext with the same dispatcher: resumes the caller in place. */
class UndispatchedTask(context: CoroutineContext, uCont: Continuation<Any?>) : ScopeTask(context, uCont) {
    @JvmField val taskContext: CoroutineContext = this.context
    override fun afterCompletion(state: Any?) {
        uCont.resumeWith(CoroutineHelpers.toResult(state))
    }
}

/** The coroutine that produces into a channel; it is its own Job element and closes the channel when done. */
class ProducerHandle(context: CoroutineContext, @JvmField val buffer: BufferChannel) : JobBase(context, true) {
    fun send(cont: Continuation<*>, item: Any?): Any? = buffer.send(cont, item)
    fun cancel(cause: CancellationException?) {
        buffer.cancel(cause)
        super.cancel(cause)
    }
    fun invokeOnClose(handler: CloseResumer) = buffer.invokeOnClose(handler)
    override fun afterCompletion(state: Any?) {
        buffer.close((state as? FailedState)?.cause)
    }
}
