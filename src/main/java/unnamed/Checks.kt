package unnamed

/** Fail helpers: each throws, and callers return right after it. */
object Checks {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
