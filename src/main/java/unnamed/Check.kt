/*
 * Throwing helpers typed Nothing, so Kotlin callers treat the code after a call as unreachable.
 * Each one picks its exception: state, index, argument or null, or a StoreFailure that carries a
 * status.
 */
package unnamed

/** Fail and check helpers: each fail throws, and callers return right after it. */
object Check {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)

    /**
     * The message is a, i, b, j and c run together: "i=", 5, " size ", 3, "" gives "i=5 size 3".
     */
    @JvmStatic
    fun failIndex(a: String, i: Int, b: String, j: Int, c: String): Nothing =
        throw IndexOutOfBoundsException(a + i + b + j + c)

    @JvmStatic
    fun failWith(status: StatusCode): Nothing = throw StoreFailure(status)

    @JvmStatic
    fun failArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun failWithDetails(details: StringBuilder, prefix: String): Nothing = throw IllegalStateException(prefix + details)

    @JvmStatic
    fun fail(): Nothing = throw IllegalStateException("Check failed.")

    @JvmStatic
    fun failNull(message: String): Nothing = throw NullPointerException(message)
}

