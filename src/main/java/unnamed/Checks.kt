package unnamed

/** Fail helpers: each throws, and callers return right after it. */
object Checks {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun failWith(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun failWith(value: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + value)

    @JvmStatic
    fun abort(): Nothing = throw IllegalStateException()
}
