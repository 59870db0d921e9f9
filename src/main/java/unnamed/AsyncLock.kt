package unnamed

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** A mutex for coroutines: lock suspends while another holds it; unlock hands it to the first waiter. */
class AsyncLock {
    /** SharedUtils.NO_OWNER while free, null while held. */
    @JvmField @Volatile var owner: Any? = SharedUtils.NO_OWNER
    private val waiters = ArrayDeque<DelegatingCallback>()

    suspend fun lock() {
        synchronized(this) {
            if (owner === SharedUtils.NO_OWNER) { owner = null; return }
        }
        suspendCoroutineUninterceptedOrReturn<Any?> { uCont ->
            val pending = PendingContinuation(1, ProfileUtils.intercepted(uCont))
            synchronized(this) {
                if (owner === SharedUtils.NO_OWNER) {
                    owner = null
                    pending.resume(Unit, null)
                } else {
                    waiters.add(DelegatingCallback(this, pending))
                }
            }
            pending.initCancellability()
            pending.getResult()
        }
    }

    fun unlock(owner: Any?) {
        while (true) {
            val next = synchronized(this) {
                check(this.owner !== SharedUtils.NO_OWNER) { "This mutex is not locked" }
                waiters.poll() ?: run { this.owner = SharedUtils.NO_OWNER; return }
            }
            val token = next.tryResume(Unit, null)
            if (token != null) {
                next.completeResume(token)
                return
            }
        }
    }

    companion object {
        @JvmField
        val ownerUpdater: AtomicReferenceFieldUpdater<AsyncLock, Any?> = AtomicReferenceFieldUpdater.newUpdater(AsyncLock::class.java, Any::class.java, "owner")
    }
}

/** Releases the lock when the waiter it was handed to is cancelled before it runs. */
class OwnerCancelHandler(private val lock: AsyncLock, waiter: DelegatingCallback?) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = lock.unlock(null)
}
