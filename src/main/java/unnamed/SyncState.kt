package unnamed

/** Stored data: load reads it from its source under the store's lock; results keeps the latest value loaded. */
class SyncState(private val source: suspend () -> Any?) {
    @JvmField val results = SyncResults()
    private val runner = TransactionRunner()

    fun transactionRunner() = runner

    companion object {
        /** locked: the caller already holds the store's lock. */
        @JvmStatic
        suspend fun load(state: SyncState, locked: Boolean): SyncResult =
            if (locked) SyncResult(state.source()) else state.runner.run(object : CoroutineBody() {
                override suspend fun run(receiver: Any?) = SyncResult(state.source())
            }) as SyncResult
    }
}

class SyncResult(@JvmField val value: Any?)

/** The latest data published. */
class SyncResults {
    @Volatile var latest: SyncResult? = null
        private set

    fun publish(result: SyncResult) { latest = result }
}


/** Runs blocks one at a time under the store's lock. */
class TransactionRunner {
    private val lock = AsyncLock()

    suspend fun run(block: CoroutineBody): Any? {
        lock.lock()
        try { return block.run(null) } finally { lock.unlock(null) }
    }
}

/** Runs the handler's pending init tasks, then loads the data (under the lock the runner holds). */
class RefreshBlock(private val state: SyncState, private val handler: BackgroundMessageHandler, unused: Any?) : CoroutineBody() {
    @Suppress("UNCHECKED_CAST")
    override suspend fun run(receiver: Any?): Any? {
        for (task in handler.tertiary as List<*>) (task as suspend () -> Unit)()
        return SyncState.load(state, true)
    }
}

/** Updates stored data with a transform. */
fun interface TaskCollector { suspend fun run(transform: CleanupCollector): Any? }

/** One step of a data migration. */
interface DataMigration {
    suspend fun shouldMigrate(data: Any?): Boolean
    suspend fun migrate(data: Any?): Any?
    suspend fun cleanUp()
}

/** Folds the data through each migration that applies, recording that migration's clean-up. */
class CleanupCollector(private val migrations: List<*>, private val cleanUps: MutableList<suspend () -> Unit>, unused: Any?) {
    suspend fun apply(data: Any?): Any? {
        var current = data
        for (m in migrations) {
            val migration = m as DataMigration
            if (migration.shouldMigrate(current)) {
                cleanUps.add { migration.cleanUp() }
                current = migration.migrate(current)
            }
        }
        return current
    }
}
