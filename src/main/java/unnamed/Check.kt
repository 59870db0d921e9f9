package unnamed

/** Fail and check helpers: each fail throws, and callers return right after it. */
object Check {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
