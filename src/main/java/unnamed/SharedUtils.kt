/*
 * Gathers unrelated static helpers in one companion: platform checks (trace enablement, watch
 * detection, manifest metadata), argument and index validators, coroutine plumbing for blocking
 * runs, context switches, launches, channel consumption and flow fusion, plus network transfers of
 * support images, content-URI grant handling, component-spec builders, sign-in result parsing and
 * a reference-counted wake lock around service starts. Most helpers stand alone, but several keep
 * shared state in companion fields: lazily cached reflection handles and device-feature answers,
 * and a single wake lock. Each acquire in startWakefulService must be paired with a
 * releaseWakeLock call for the same intent, and both run under the shared lock. createLedgerSource
 * builds the two-level handler that resolveContentIntent later expects, with the ledger stored in
 * secondary. Validation failures are reported through requireTrue, requireOrFail and the Check
 * helpers, after which the methods return null or nothing.
 */
package unnamed

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Trace
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Status
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.LockSupport
import java.util.regex.Pattern
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Subclasses must implement the five abstract operations on AbstractFutureBase and Node; none of
 * the companion's helpers below call them, so the companion is usable without an instance.
 */
abstract class SharedUtils : ExecutionHook {
    abstract fun casListeners(future: AbstractFutureBase, expect: Marker?): Boolean

    abstract fun casValue(future: AbstractFutureBase, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: AbstractFutureBase, expect: Node?, update: Node?): Boolean

    abstract fun putNext(waiter: Node, newValue: Node?)

    abstract fun putThread(waiter: Node, newValue: Thread?)

    companion object {
        @JvmField
        var appContext: Context? = null

        @JvmField
        var storedFlag: Boolean? = null

        // Created lazily by initWakeLock and then kept in this field; releaseWakeLock does nothing
        // while it is null.
        @JvmField
        var wakeLockHolder: ManagedWakeLock? = null

        // Cached answer to the watch feature query, filled on the first isWearOrChina call; null
        // means it has not been asked yet.
        @JvmField
        var isWatch: Boolean? = null

        @JvmField
        var isChinaDevice: Boolean? = null

        @JvmField
        var featureFlag: Boolean? = null

        @JvmField
        var optionalFlag: Boolean? = null

        // Cached value of Trace.TRACE_TAG_APP read by reflection; it stays 0 until isTraceEnabled
        // first runs below API 29.
        @JvmField
        var traceTag: Long = 0

        // Cached reflective handle for Trace.isTagEnabled; null means the lookup has not succeeded
        // yet, so the next call retries it.
        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmField
        var extraTraceMethod: Method? = null

        @JvmField
        var spareTraceMethod: Method? = null

        @JvmField
        val SHARED_DEFAULT = SharedDefault()

        @JvmField
        val CLOSED_EMPTY = ResultHolder(15, "CLOSED_EMPTY")

        @JvmField
        val NO_OWNER = ResultHolder(15, "NO_OWNER")

        @JvmField
        val MODE_TOKEN = ModeToken(2)

        // Monitor held by startWakefulService and releaseWakeLock, so that marking an intent and
        // changing the wake-lock count happen together.
        @JvmField
        val lock = Any()

        // On API 29 and later asks Trace directly. Older versions have no public query, so the app
        // tag and isTagEnabled are looked up by reflection once and cached. Any lookup or call
        // failure goes to logReflectionError and yields false, except that an exception thrown
        // inside isTagEnabled itself is rethrown from there.
        @JvmStatic
        fun isTraceEnabled(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Trace.isEnabled()
            } else {
                try {
                    // Both cached fields are set inside this branch, so a failed lookup leaves the
                    // method null and the next call tries again.
                    if (SharedUtils.isTagEnabledMethod == null) {
                        SharedUtils.traceTag = Trace::class.java.getField(
                            "TRACE_TAG_APP"
                        ).getLong(null)
                        SharedUtils.isTagEnabledMethod = Trace::class.java.getMethod(
                            "isTagEnabled", java.lang.Long.TYPE
                        )
                    }
                    (SharedUtils.isTagEnabledMethod!!.invoke(null, SharedUtils.traceTag) as Boolean)
                } catch (e: Exception) {
                    SharedUtils.logReflectionError("isTagEnabled", e)
                    false
                }
            }
        }

        // An InvocationTargetException means the reflected method itself threw. A RuntimeException
        // cause is rethrown unchanged and any other cause is wrapped in a RuntimeException, so
        // callers see the real failure. Lookup problems, such as a missing method, are only logged
        // at verbose level, and the caller falls back.
        @JvmStatic
        fun logReflectionError(name: String, e: Exception) {
            if (e is InvocationTargetException) {
                val cause = e.cause
                if (cause is RuntimeException) {
                    throw cause
                } else {
                    throw RuntimeException(cause)
                }
            } else {
                Log.v("Trace", "Unable to call " + name + " via reflection", e)
            }
        }

        // Reads a boolean from the application's manifest metadata; a missing package, a missing
        // metadata bundle or a missing key all give false.
        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            val context = context.applicationContext

            val metaData = try {
                val pm = context.packageManager
                val packageName = context.packageName
                // Without PackageManager.GET_META_DATA the returned metaData would be null.
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata", e)
                null
            }

            // getBoolean returns the false default when the key is absent or not a boolean, and
            // the elvis covers a null bundle.
            return metaData?.getBoolean("io.flutter.embedding.android.EnableContentSizing", false) ?: false
        }

        // Both feature answers are cached in companion fields after the first call, so later calls
        // reuse them whatever context is passed.
        @JvmStatic
        fun isWearOrChina(context: Context): Boolean {
            val pm = context.packageManager
            if (SharedUtils.isWatch == null) {
                SharedUtils.isWatch = pm.hasSystemFeature("android.hardware.type.watch")
            }
            SharedUtils.isWatch!!
            if (SharedUtils.isChinaDevice == null) {
                SharedUtils.isChinaDevice = context.packageManager.hasSystemFeature("cn.google")
            }
            // True only on watches: before platform support, or with the "cn.google" feature at
            // API level 30 or higher.
            return SharedUtils.isWatch!! && (!FileSync.hasPlatformSupport() || SharedUtils.isChinaDevice == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        }

        // Gives the exception to every registered handler in turn, then to the current thread's
        // uncaught-exception handler. A handler that throws does not stop the loop: its failure is
        // reported to the thread handler right away, and the next handler still runs.
        @JvmStatic
        fun handleUncaughtException(context: CoroutineContext, e: Throwable) {
            for (handler in ExceptionHandlers.handlers) {
                try {
                    handler.handleException(e)
                } catch (e1: Throwable) {
                    // When the handler rethrew e itself, e is reported as it is; otherwise a new
                    // RuntimeException carries the handler's failure as cause and e as suppressed.
                    val ex = (if (e === e1) e else RuntimeException(
                        "Exception while trying to handle coroutine exception",
                        e1
                    )
                        .apply {
                            ProfileConstants.addSuppressed(
                                this, e
                            )
                        })
                    val currentThread = Thread.currentThread()
                    currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, ex)
                }
            }
            // Attaches a diagnostic describing the coroutine context to e; any failure while doing
            // so is swallowed, so e still reaches the thread handler.
            try {
                ProfileConstants.addSuppressed(e, ContextDiagnostic(context))
            } catch (ex: Throwable) {
                // ignore
            }
            val currentThread = Thread.currentThread()
            currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, e)
        }

        // Forwards every element of the producer's buffer to receiver until the loop ends. A
        // FailingCollector is rejected up front by rethrowing its stored error. With
        // cancelOnFinish set, the channel is cancelled on both exits: with the failure when
        // receiving or emitting throws, and with no cause after normal completion.
        @JvmStatic
        suspend fun consumeChannel(receiver: ValueCollector, channel: ProducerHandle, cancelOnFinish: Boolean) {
            if (receiver is FailingCollector) {
                throw receiver.error
            }
            try {
                val iterator = ChannelReceiver(channel.buffer)
                // hasNext suspends until something is available and leaves it in iterator.state;
                // reading state without that call would see NO_RESULT, which is why that value is
                // treated as misuse.
                while (iterator.hasNext() as Boolean) {
                    val value = iterator.state
                    if (value === ChannelSymbols.NO_RESULT) {
                        throw IllegalStateException("`hasNext()` has not been invoked")
                    }
                    // Resetting state to NO_RESULT consumes the element, so the next hasNext
                    // fetches a fresh one.
                    iterator.state = ChannelSymbols.NO_RESULT
                    // A CLOSED marker is never emitted; the channel's receive exception is thrown
                    // instead, and the catch below cancels the channel if requested.
                    if (value === ChannelSymbols.CLOSED) {
                        throw iterator.channel.receiveException()
                    }
                    receiver.emit(value)
                }
            } catch (e1: Throwable) {
                if (cancelOnFinish) {
                    // An existing CancellationException is reused as the cause; anything else is
                    // wrapped with the original as its cause, so the cancellation keeps the
                    // consumer's failure.
                    val cause = e1 as? CancellationException
                        ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(e1) }
                    channel.cancel(cause)
                }
                throw e1
            }
            if (cancelOnFinish) {
                channel.cancel(null)
            }
        }

        // Suspends the producer until its channel is closed or the caller is cancelled, and runs
        // block in either case. It must be called from the producer's own coroutine: the job in
        // the current context has to be the same object as scope, otherwise Check.fail is reported
        // and block is not run.
        @JvmStatic
        suspend fun awaitClose(scope: ProducerHandle, block: CloseBlock) {
            if (coroutineContext[JobElement.KEY] !== scope) {
                Check.fail("awaitClose() can only be invoked from the producer context")
                return
            }
            try {
                // getResult either yields a result at once or suspends until CloseResumer resumes
                // the continuation from the close callback.
                suspendCoroutineUninterceptedOrReturn<Any?> { uCont ->
                    val cancellable = PendingContinuation(1, ProfileUtils.intercepted(uCont))
                    cancellable.initCancellability()
                    // Resumes the waiting caller once the producer channel is closed.
                    scope.invokeOnClose(CloseResumer(cancellable))
                    cancellable.getResult()
                }
            } finally {
                block.run()
            }
        }

        // A stored null and a missing key both return defaultValue. Byte arrays are handed out as
        // copies, so callers cannot modify the array held in the bundle's map.
        @JvmStatic
        fun getOrDefault(bundle: ValueBundle, key: PreferenceKey, defaultValue: Serializable?): Any? {
            var value = bundle.map[key]
            if (value is ByteArray) {
                value = value.copyOf()
            }
            if (value == null) {
                return defaultValue
            }
            return value
        }

        // Widens an IntArray element by element into a new LongArray, e.g. [1, -2] becomes [1L,
        // -2L]. A LongArray is returned as the same instance, and any other type, including null,
        // gives null.
        @JvmStatic
        fun toLongArray(serializable: Serializable?): LongArray? {
            if (serializable is IntArray) {
                val ints = serializable
                val longs = LongArray(ints.size)
                for (i in ints.indices) {
                    longs[i] = ints[i].toLong()
                }
                return longs
            }
            return if (serializable is LongArray) serializable else null
        }

        // Recognises four formats by their leading signature bytes and returns null for anything
        // else. At least 12 bytes are required because the WebP test reads bytes 8 to 11, so
        // shorter inputs are rejected before any slice is taken. JPEG compares three bytes, PNG
        // the full eight-byte signature, GIF either six-character version header, and WebP needs
        // the RIFF header together with the WEBP tag at offset 8.
        @JvmStatic
        fun detectImageMimeType(bytes: ByteArray): String? {
            if (bytes.size < 12) return null
            if (bytes[0].toInt() == -1 && bytes[1].toInt() == -40 && bytes[2].toInt() == -1) {
                return "image/jpeg"
            }
            if (Arrays.equals(bytes.copyOfRange(0, 8), byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) {
                return "image/png"
            }
            // Decoding as US-ASCII turns each byte into one character, so the string comparisons
            // line up with the header bytes one to one.
            val head6 = String(bytes.copyOfRange(0, 6), Charsets.US_ASCII)
            if (head6 == "GIF87a" || head6 == "GIF89a") {
                return "image/gif"
            }
            val head4 = String(bytes.copyOfRange(0, 4), Charsets.US_ASCII)
            val tail = String(bytes.copyOfRange(8, 12), Charsets.US_ASCII)
            if (head4 == "RIFF" && tail == "WEBP") {
                return "image/webp"
            }
            return null
        }

        // Accepts only content URIs of 1 to 4096 characters that have a non-empty authority, no
        // user info, no fragment and no control characters (below 0x20, or DEL). Any parse failure
        // from URI gives false, so malformed strings never throw.
        @JvmStatic
        fun isValidContentUri(s: String): Boolean {
            try {
                val uri = URI(s)
                // The length check comes after parsing, so an unparsable string is rejected by the
                // catch even when it is also too long.
                if (s.length !in 1..4096) return false
                if (uri.scheme != "content") return false
                val authority = uri.rawAuthority
                if (authority == null || authority.length == 0) return false
                if (uri.rawUserInfo != null) return false
                if (uri.rawFragment != null) return false
                // Scans the raw input rather than the parsed parts, so control characters
                // anywhere, including the path and query, are caught.
                for (c in s) {
                    if (c.code < 0x20 || c.code == 0x7f) return false
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }

        // A null prefix, or one longer than bytes, gives false; an empty prefix always matches.
        @JvmStatic
        fun startsWithBytes(bytes: ByteArray, prefix: ByteArray?): Boolean {
            if (prefix == null || bytes.size < prefix.size) return false
            for (i in prefix.indices) {
                if (bytes[i].toInt() != prefix[i].toInt()) return false
            }
            return true
        }

        // Uploads one image from a content URI to the support attachment endpoint with a bearer
        // token. The URL must be https, without user info or fragment, on exactly
        // /api/support/attachment, with a query holding only conversation_id set to 1 to 10 digits
        // and no leading zero. The token must be 20 to 4096 printable ASCII characters without
        // spaces. The file is read fully into memory, capped at 2 MiB, and must be a recognised
        // image. Rejections go through Check.fail; a missing stream, an oversized file or any
        // status other than 201 throws IllegalStateException.
        @JvmStatic
        @Throws(IOException::class)
        fun uploadAttachment(
            context: Context,
            uri: Uri,
            urlString: String,
            token: String
        ) {
            val url = URL(urlString)
            // substringAfter returns the whole query when the key is missing, so a query like a=1
            // yields a candidate that the exact query comparison below rejects; a null query gives
            // null and fails at once.
            val conversationId = url.query?.substringAfter("conversation_id=")
            if (url.protocol == "https") {
                val userInfo = url.userInfo
                if ((userInfo == null || userInfo.isEmpty()) && url.path == "/api/support/attachment" &&
                    url.ref == null && conversationId != null
                ) {
                    val pattern = Pattern.compile("[1-9][0-9]{0,9}")
                    // Comparing the whole query with the rebuilt string rejects extra parameters.
                    // For example, conversation_id=42&x=1 gives the candidate 42&x=1, which the
                    // digit pattern refuses, and conversation_id=042 fails the pattern because of
                    // its leading zero.
                    if (pattern.matcher(conversationId).matches() && url.query == "conversation_id=$conversationId") {
                        if (token.length in 20..4096) {
                            // Only characters from '!' (0x21) to '~' (0x7e) pass, so spaces,
                            // control characters and non-ASCII are refused before the token
                            // reaches the Authorization header.
                            for (ch in token) {
                                if ('!' > ch || ch >= '\u007f') {
                                    Check.fail("rejected")
                                    return
                                }
                            }
                            // use closes the stream even when the size cap throws.
                            val bs = context.contentResolver.openInputStream(uri).use { input ->
                                if (input == null) {
                                    throw IllegalStateException("file")
                                }
                                val out = ByteArrayOutputStream()
                                val buf = ByteArray(65536)
                                var total = 0
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    total += n
                                    // The cap is 2 * 1024 * 1024 = 2097152 bytes and is checked
                                    // after each read, so reading stops with an error as soon as
                                    // the running total exceeds it, before that chunk is buffered.
                                    if (total > 2 * 1024 * 1024) error("large")
                                    out.write(buf, 0, n)
                                }
                                out.toByteArray()
                            }
                            // The detected type doubles as the Content-Type header, so only the
                            // four recognised formats can be sent.
                            val mime = detectImageMimeType(bs)
                            if (mime != null) {
                                val conn = url.openConnection() as HttpURLConnection
                                try {
                                    // With redirects off, a 3xx reply comes back as its own status
                                    // and fails the 201 check rather than being followed.
                                    conn.instanceFollowRedirects = false
                                    conn.doOutput = true
                                    conn.requestMethod = "POST"
                                    conn.connectTimeout = 20000
                                    conn.readTimeout = 60000
                                    conn.setRequestProperty("Authorization", "Bearer $token")
                                    conn.setRequestProperty("Accept", "application/json")
                                    conn.setRequestProperty("Content-Type", mime)
                                    conn.outputStream.use { it.write(bs) }
                                    val code = conn.responseCode
                                    if (code != 201) error("status")
                                } finally {
                                    // disconnect runs on every exit, including write and status
                                    // failures.
                                    conn.disconnect()
                                }
                                return
                            }
                            Check.fail("type")
                            return
                        }
                    }
                }
            }
            Check.fail("rejected")
        }

        // Downloads one support image by id with a bearer token and returns its bytes, or null
        // after a Check.fail rejection. The URL must be https without user info, query or
        // fragment, and its path must be /api/support/image/ followed by exactly 64 lowercase hex
        // characters. The token rules match uploadAttachment. A status other than 200, a body
        // above 2 MiB, or a body not recognised as an image throws IllegalStateException.
        @JvmStatic
        @Throws(IOException::class)
        fun fetchImageBytes(urlString: String, token: String): ByteArray? {
            val url = URL(urlString)
            val path = url.path
            // When the prefix is absent, substringAfter returns the whole path, so the later
            // comparison fails. For example, /other would have to equal /api/support/image//other.
            val imageId = path.substringAfter("/api/support/image/")
            if (url.protocol == "https") {
                val userInfo = url.userInfo
                if ((userInfo == null || userInfo.isEmpty()) && url.query == null && url.ref == null &&
                    url.path == "/api/support/image/" + imageId
                ) {
                    val pattern = Pattern.compile("[a-f0-9]{64}")
                    if (pattern.matcher(imageId).matches()) {
                        if (token.length in 20..4096) {
                            for (ch in token) {
                                if ('!' > ch || ch >= '\u007f') {
                                    Check.fail("rejected")
                                    return null
                                }
                            }
                            val conn = url.openConnection() as HttpURLConnection
                            try {
                                conn.instanceFollowRedirects = false
                                conn.requestMethod = "GET"
                                conn.connectTimeout = 20000
                                conn.readTimeout = 60000
                                conn.setRequestProperty("Authorization", "Bearer $token")
                                conn.setRequestProperty("Accept", "image/*")
                                // responseCode sends the request, and the status is checked before
                                // the body is read, so error bodies are never buffered.
                                if (conn.responseCode != 200) error("status")
                                val bs = conn.inputStream.use { input ->
                                    val out = ByteArrayOutputStream()
                                    val buf = ByteArray(65536)
                                    var total = 0
                                    while (true) {
                                        val n = input.read(buf)
                                        if (n < 0) break
                                        total += n
                                        if (total > 2 * 1024 * 1024) error("large")
                                        out.write(buf, 0, n)
                                    }
                                    out.toByteArray()
                                }
                                // Only the received bytes decide the type; the response's
                                // Content-Type header is not consulted.
                                if (detectImageMimeType(bs) == null) error("type")
                                return bs
                            } finally {
                                conn.disconnect()
                            }
                        }
                    }
                }
            }
            Check.fail("rejected")
            return null
        }

        // Strings of up to 127 characters are returned unchanged; longer ones keep their first 127
        // UTF-16 chars, so a 200-char string becomes 127.
        @JvmStatic
        fun clampLength(s: String): String {
            if (s.length <= 127) return s
            return s.substring(0, 127)
        }

        // Validates a picked-document intent and, when it carries both read and persistable grant
        // flags, asks the storage layer to record the grant. The intent must have at most one clip
        // item and a data URI with the content scheme that passes isValidContentUri; a missing
        // data URI throws StoreFailure(INVALID) directly. Without both grant flags it reports
        // GRANT_REQUIRED and returns null.
        @JvmStatic
        fun resolveContentIntent(handler: BackgroundMessageHandler, intent: Intent): StoreConfig? {
            ObjectEquality.verify()
            val clipData = intent.clipData
            val atMostOneClip = if (clipData != null) clipData.itemCount <= 1 else true
            SharedUtils.requireTrue(atMostOneClip)
            val data = intent.data ?: throw StoreFailure(StatusCode.INVALID)
            SharedUtils.requireTrue(data.scheme == "content")
            val flags = intent.flags
            val uri = data.toString()
            val canRead = (flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
            val canPersist = (flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0
            SharedUtils.requireTrue(SharedUtils.isValidContentUri(uri))
            if (canRead && canPersist) {
                val session = handler.openSession()
                // secondary is expected to be the ledger handler set up by createLedgerSource; the
                // GrantRequest runs through its runWithStorage with the session opened just above.
                return (handler.secondary as BackgroundMessageHandler).runWithStorage(
                    GrantRequest(handler, session, uri)
                ) as StoreConfig
            }
            Check.failWith(StatusCode.GRANT_REQUIRED)
            return null
        }

        @JvmStatic
        fun singletonSet(element: Any?): Set<Any?> {
            return Collections.singleton(element)
        }

        // Parses major.minor.patch with an optional '-' suffix; all three numeric parts are
        // required, so '1.2' and 'v1.2.3' give null, as do null and blank input. '1.2.3-beta.1'
        // yields (1, 2, 3, 'beta.1'), and '1.2.3' gets an empty pre-release string. A numeric part
        // too large for Int makes toInt throw NumberFormatException.
        @JvmStatic
        fun parseVersion(fullVersion: String?): VersionInfo? {
            if (fullVersion == null || fullVersion.isBlank()) return null
            val matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(
                fullVersion
            )
            if (!matcher.matches()) return null
            val group1 = matcher.group(1) ?: return null
            val major = group1.toInt()
            val group2 = matcher.group(2) ?: return null
            val minor = group2.toInt()
            val group3 = matcher.group(3) ?: return null
            val patch = group3.toInt()
            val group4 = matcher.group(4) ?: ""
            val preRelease: String? = group4
            return VersionInfo(major, minor, patch, Objects.requireNonNull(preRelease))
        }

        // Requires 0 <= start <= end <= size. The message names the first broken rule in this
        // order: start outside 0..size, then end outside 0..size, then end before start. For
        // example, start 5, end 3, size 10 gives 'end index (3) must not be less than start index
        // (5)'.
        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(if (start < 0 || start > size) badPositionIndex(
                    start,
                    size,
                    "start index"
                ) else if (end < 0 || end > size) badPositionIndex(
                    end,
                    size,
                    "end index"
                ) else ObjectEquality.format(
                    "end index (%s) must not be less than start index (%s)",
                    end,
                    start
                )
                )
            }
        }

        // Builds the message for an index outside 0..size. A negative index is reported first;
        // otherwise the index is too large, except that a negative size is itself an error and
        // throws IllegalArgumentException. For example, ('start index', 12, size 10) gives 'start
        // index (12) must not be greater than size (10)'.
        @JvmStatic
        fun badPositionIndex(index: Int, size: Int, desc: String): String {
            if (index < 0) {
                return ObjectEquality.format("%s (%s) must not be negative", desc, index)
            } else if (size < 0) {
                // 15 is the length of 'negative size: ', so the builder is sized for the full
                // message.
                throw IllegalArgumentException(StringBuilder(size.toString().length + 15).append("negative size: ")
                    .append(
                        size
                    )
                    .toString())
            } else {
                return ObjectEquality.format("%s (%s) must not be greater than size (%s)", desc, index, size)
            }
        }

        // Does nothing when condition holds; otherwise reports code through Check.failWith.
        @JvmStatic
        fun requireOrFail(condition: Boolean, code: StatusCode) {
            if (condition) return
            Check.failWith(code)
        }

        // Shorthand for requireOrFail with StatusCode.INVALID, used by the validators in this
        // companion.
        @JvmStatic
        fun requireTrue(condition: Boolean) {
            requireOrFail(condition, StatusCode.INVALID)
        }

        // Runs block as a coroutine and blocks the calling thread until it finishes, returning its
        // result or throwing its failure cause. The coroutine gets the thread's event loop, plus
        // the default dispatcher when the context has no interceptor. The thread alternates
        // between running queued events and parking for the delay the loop reports, and rechecks
        // the job state after each step.
        @JvmStatic
        fun runBlockingAwait(block: Function2<Any?, Any?, Any?>): Any? {
            val currentThread = Thread.currentThread()
            val interceptorKey = ContinuationInterceptor.Key
            val eventLoop = ThreadLoops.currentLoop()
            val folded = CoroutineHelpers.foldCopies(EmptyCoroutineContext, eventLoop, true)
            val dispatcher = DispatcherPool.DEFAULT
            // The default dispatcher is added only when the folded context supplies no
            // ContinuationInterceptor, so an interceptor already present is kept.
            val context = if (folded !== dispatcher && folded[interceptorKey] == null) folded.plus(dispatcher) else folded
            val blockingCoroutine = BlockingTask(context, currentThread, eventLoop)
            blockingCoroutine.start(StartMode.DEFAULT, blockingCoroutine, block)
            val loop = blockingCoroutine.eventLoop
            // The use count is raised before waiting and lowered in the finally, so the two stay
            // balanced even when the wait throws.
            if (loop != null) {
                loop.incrementUseCount(false)
            }
            try {
                while (true) {
                    // Without an event loop there is nothing to run locally, so the thread parks
                    // with no time limit until it is unparked.
                    val parkNanos = if (loop != null) loop.processNextEvent() else Long.MAX_VALUE
                    if (JobBase.STATE.get(blockingCoroutine) !is Incomplete) {
                        break
                    }
                    LockSupport.parkNanos(blockingCoroutine, parkNanos)

                    // Thread.interrupted clears the flag, so each interrupt cancels the coroutine
                    // once with an InterruptedException, and the loop keeps waiting for it to
                    // finish.
                    if (Thread.interrupted()) {
                        blockingCoroutine.cancelCoroutine(InterruptedException())
                    }
                }
            } finally {
                if (loop != null) {
                    loop.decrementUseCount(false)
                }
            }
            // A FailedState result is rethrown as its cause; any other state value is returned as
            // the result.
            val result = ProfileUtils.unwrapResult(JobBase.STATE.get(blockingCoroutine))
            if (result is FailedState) {
                throw result.cause
            }
            return result
        }

        // Runs block under the caller's context merged with context, choosing among three paths.
        // If the merge leaves the context object unchanged, block starts at once in the caller's
        // frame. If the interceptor differs, block is dispatched, and the caller either gets the
        // result directly or suspends. If only other elements differ, block starts immediately on
        // this thread with the thread context swapped for the call. ensureActive runs first, so a
        // cancelled job fails before block starts.
        @JvmStatic
        fun runWithContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? {
            val oldContext = continuation.context
            // When the fold over context returns false, the contexts are combined with plus;
            // otherwise foldCopies merges them.
            val newContext: CoroutineContext = if (!(context.fold(false, ReduceFunction(2)) as Boolean)) {
                oldContext.plus(context)
            } else {
                CoroutineHelpers.foldCopies(oldContext, context, false)
            }
            ObjectEquality.ensureActive(newContext)
            // Identity comparison: only the very same context object takes this first path.
            if (newContext === oldContext) {
                val scopeTask = ScopeTask(newContext, continuation)
                return CoroutineHelpers.startUndispatched(scopeTask, scopeTask, block)
            }
            if (newContext[ContinuationInterceptor.Key] != oldContext[ContinuationInterceptor.Key]) {
                val dispatched = RedispatchTask(newContext, continuation)
                try {
                    CoroutineHelpers.resumeCancellable(
                        ProfileUtils.intercepted((block as CoroutineBody).create(dispatched, dispatched)),
                        Unit
                    )
                } catch (e: Throwable) {
                    var cause = e
                    // A DispatchFailure is unwrapped, so both the task and the caller see the
                    // original exception rather than the wrapper.
                    if (cause is DispatchFailure) {
                        cause = cause.wrapped
                    }
                    // The task is completed with the failure before it is rethrown to the caller.
                    dispatched.resumeWith(Result.failure(cause))
                    throw cause
                }
                // 0 = undecided, 1 = suspended, 2 = already resumed
                val decision = RedispatchTask.DECISION
                // A CAS from 0 to 1 claims the right to suspend. If the task already completed
                // (2), its state is returned or rethrown without suspending, while seeing 1 means
                // a suspension already happened, which is reported as an error. A failed CAS means
                // the state changed concurrently, so it is read again.
                do {
                    val state = decision.get(dispatched)
                    if (state != 0) {
                        if (state == 2) {
                            val result = ProfileUtils.unwrapResult(JobBase.STATE.get(dispatched))
                            if (result is FailedState) {
                                throw result.cause
                            }
                            return result
                        }
                        Check.fail("Already suspended")
                        return null
                    }
                } while (!decision.compareAndSet(dispatched, 0, 1))
                return COROUTINE_SUSPENDED
            }
            val undispatched = UndispatchedTask(newContext, continuation)
            val taskContext = undispatched.taskContext
            // The previous thread context value is kept so the finally can restore it even if
            // block throws.
            val previous = CoroutineHelpers.updateThreadContext(taskContext, null)
            try {
                return CoroutineHelpers.startUndispatched(undispatched, undispatched, block)
            } finally {
                CoroutineHelpers.restoreThreadContext(taskContext, previous)
            }
        }

        // Starts block as a StandaloneTask in the scope's context and returns the task as its
        // handle; as in runBlockingAwait, the default dispatcher is added only when that context
        // lacks an interceptor.
        @JvmStatic
        fun launchJob(scope: TaskScope, block: Function2<Any?, Any?, Any?>): StandaloneTask {
            val folded = CoroutineHelpers.foldCopies(scope.scopeContext(), EmptyCoroutineContext, true)
            val dispatcher = DispatcherPool.DEFAULT
            val context = if (folded !== dispatcher && folded[ContinuationInterceptor.Key] == null) folded.plus(dispatcher) else folded
            val job = StandaloneTask(context, true)
            job.start(StartMode.DEFAULT, job, block)
            return job
        }

        // Merges new context, capacity and overflow settings into an existing TransformingFlow and
        // returns the same flow when nothing would change. Mask bit 1 ignores context, bit 2
        // replaces capacity with -3, and bit 4 forces SUSPEND. Elements of the flow's own context
        // take precedence over the requested ones because the old context is added last.
        @JvmStatic
        fun fuseChannelFlow(
            flow: TransformingFlow,
            context: CoroutineContext,
            capacity: Int,
            overflow: OverflowPolicy,
            mask: Int
        ): ValueFlow {
            var requestedContext: CoroutineContext = context
            var newCapacity = capacity
            var newMode = overflow
            if ((mask and 1) != 0) {
                requestedContext = EmptyCoroutineContext
            }
            if ((mask and 2) != 0) {
                newCapacity = -3
            }
            val suspendMode = OverflowPolicy.SUSPEND
            if ((mask and 4) != 0) {
                newMode = suspendMode
            }
            val oldMode = flow.overflow
            val oldCapacity = flow.capacity
            val oldContext = flow.context
            val mergedContext = requestedContext.plus(oldContext)
            // Under SUSPEND the capacities are combined, and the flow keeps its old overflow
            // policy. Two ordinary capacities add, e.g. 16 and 32 give 48, and a sum that
            // overflows to a negative becomes Int.MAX_VALUE. A -3 on either side yields the other
            // side's value, an old -2 keeps the new value, and a new -2 keeps the old one.
            if (newMode == suspendMode) {
                if (oldCapacity != -3) {
                    if (newCapacity != -3) {
                        if (oldCapacity != -2) {
                            if (newCapacity != -2) {
                                newCapacity += oldCapacity
                                if (newCapacity < 0) {
                                    newCapacity = Int.MAX_VALUE
                                }
                            } else {
                                newCapacity = oldCapacity
                            }
                        }
                    } else {
                        newCapacity = oldCapacity
                    }
                }
                newMode = oldMode
            }
            // With a policy other than SUSPEND nothing was merged above, so the requested capacity
            // and policy are used as given; a new flow is built only if some setting differs.
            if (mergedContext == oldContext && newCapacity == oldCapacity && newMode == oldMode) {
                return flow
            }
            return TransformingFlow(flow.upstream, mergedContext, newCapacity, newMode)
        }

        // Reports a null obj through Check.failNull with message; non-null values pass silently.
        @JvmStatic
        fun checkNotNull(obj: Any?, message: String) {
            if (obj == null) {
                Check.failNull(message)
            }
        }

        // Accepts radix 2 to 36 inclusive; 1 or 37, for example, throw IllegalArgumentException
        // naming the range.
        @JvmStatic
        fun checkRadix(radix: Int) {
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntSpan(2, 36, 1))
            }
        }

        // Builds a ComponentSpec that provides LibraryEntry, depends on Context and creates its
        // instance through a ComponentFactory holding libraryName and versionExtractor. The
        // interface array is empty, so the loop adds nothing and only LibraryEntry is provided.
        // The spec gets fresh copies of the sets. If the dependency's type were among the provided
        // types, Check.failArgument reports it and null is returned.
        @JvmStatic
        fun createComponentWithDeps(
            libraryName: String,
            versionExtractor: VersionExtractor
        ): ComponentSpec? {
            val interfaces = arrayOf<Class<*>>()
            val set = HashSet<Any?>()
            val dependencies = HashSet<Any?>()
            val publishedEvents = HashSet<Any?>()
            set.add(QualifiedType.of(LibraryEntry::class.java))
            for (cls in interfaces) {
                checkNotNull(cls, "Null interface")
                set.add(QualifiedType.of(cls))
            }
            val dep = ComponentDependency.required(Context::class.java)
            if (!set.contains(dep.type)) {
                dependencies.add(dep)
                val builder = ComponentFactory(libraryName, 3, versionExtractor)
                return ComponentSpec(null, HashSet(set), HashSet(dependencies), 0, 1, builder, publishedEvents)
            }
            Check.failArgument("Components are not allowed to depend on interfaces they themselves provide.")
            return null
        }

        // Like createComponentWithDeps but with no dependencies: the spec provides LibraryEntry,
        // and its factory holds a LibraryEntry built from the given name and version.
        @JvmStatic
        fun createComponent(libraryName: String, version: String): ComponentSpec {
            val entry = LibraryEntry(libraryName, version)
            val set = HashSet<Any?>()
            val dependencies = HashSet<Any?>()
            val publishedEvents = HashSet<Any?>()
            set.add(QualifiedType.of(LibraryEntry::class.java))
            val builder = ValueFactory(0, entry)
            return ComponentSpec(null, HashSet(set), HashSet(dependencies), 0, 1, builder, publishedEvents)
        }

        // Builds a sign-in client bound to activity; the activity's main looper is required and,
        // together with a fresh ApiExceptionMapper, forms the client settings.
        @JvmStatic
        fun getSignInClient(activity: Activity, options: GoogleSignInOptions): SignInClientHandle {
            val exceptionMapper = ApiExceptionMapper()
            val mainLooper = activity.mainLooper
            Equality.checkNotNull(mainLooper, "Looper must not be null.")
            val settings = ClientSettings(exceptionMapper, mainLooper)
            val api = SignInApis.API
            return SignInClientHandle(activity, activity, api, options, settings)
        }

        // Turns a sign-in result intent into a completed or failed task. A null intent gives the
        // generic failure status. Without an account, the intent's status is used, or the failure
        // status when that extra is also absent. With an account, the status is set to success
        // whatever the intent says.
        @JvmStatic
        fun parseSignInResult(intent: Intent?): TaskCompletionSource<*> {
            val fallbackStatus = Status.RESULT_FAILURE
            val outcome: SignInOutcome
            if (intent == null) {
                outcome = SignInOutcome(null, fallbackStatus)
            } else {
                val status = intent.getParcelableExtra<Status>("googleSignInStatus")
                val account = intent.getParcelableExtra<GoogleSignInAccount>("googleSignInAccount")
                outcome = if (account == null) {
                    SignInOutcome(null, status ?: fallbackStatus)
                } else {
                    SignInOutcome(account, Status.RESULT_SUCCESS)
                }
            }
            val status = outcome.status
            // Succeeds only when status.statusCode is zero or below and an account was found. Otherwise the
            // status becomes the task's error.
            if (status.statusCode <= 0) {
                val account = outcome.account
                if (account != null) {
                    return ProfileUtils.completedTask(account)
                }
            }
            return ProfileUtils.failedTask(ProfileUtils.exceptionFromStatus(status))
        }

        // Assembles two nested handlers. The inner ledger holds a LedgerStore, a keystore key
        // provider, the default table serializer and, as extra, the UTF-8 bytes of the package
        // name followed by ':saf-ledger:v3'. The outer handler holds identity, that ledger as
        // secondary (the slot resolveContentIntent reads), lockFactory, and a ContentAccess bound
        // to the content resolver and signal.
        @JvmStatic
        fun createLedgerSource(
            context: Context,
            identity: AppIdentity,
            signal: CancellationSignal,
            lockFactory: GuardFactory
        ): BackgroundMessageHandler {
            val applicationContext = context.applicationContext
            val appContext = applicationContext.applicationContext
            val store = LedgerStore(Objects.requireNonNull(appContext))
            val keyProvider = KeystoreKeyProvider(appContext)
            val packageName = appContext.packageName
            val serializer = TableSerializer.DEFAULT
            val ledger = BackgroundMessageHandler()
            ledger.primary = store
            ledger.secondary = keyProvider
            ledger.tertiary = serializer
            // The package name must be 1 to 160 letters, digits, dots or underscores before it is
            // built into the ledger's extra bytes; a mismatch is reported as INVALID through
            // requireTrue.
            val pattern = Pattern.compile("^[a-zA-Z0-9._]{1,160}$")
            SharedUtils.requireTrue(pattern.matcher(packageName).matches())
            ledger.extra = packageName.plus(":saf-ledger:v3").toByteArray(Charsets.UTF_8)
            val contentResolver = applicationContext.contentResolver
            val access = ContentAccess(contentResolver, signal)
            val handler = BackgroundMessageHandler()
            handler.primary = identity
            handler.secondary = ledger
            handler.tertiary = lockFactory
            handler.extra = access
            return handler
        }

        // Creates the shared wake lock on first use and makes it reference counted, so each
        // acquire needs its own release. It does not take SharedUtils.lock itself;
        // startWakefulService calls it while holding that lock.
        @JvmStatic
        fun initWakeLock(context: Context) {
            if (SharedUtils.wakeLockHolder == null) {
                val holder = ManagedWakeLock(context)
                SharedUtils.wakeLockHolder = holder
                synchronized(holder.lock) {
                    holder.referenceCounted = true
                }
            }
        }

        // Starts the service and holds the wake lock for it. The intent is marked with the wakeful
        // extra before starting. One acquire is taken only when the service started and the intent
        // was not already marked, so resending a marked intent adds no second hold. Returns the
        // started component, or null when startService found none.
        @JvmStatic
        fun startWakefulService(context: Context, intent: Intent): ComponentName? {
            synchronized(SharedUtils.lock) {
                SharedUtils.initWakeLock(context)
                val alreadyHeld = intent.getBooleanExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", false)
                intent.putExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", true)
                val componentName = context.startService(intent)
                if (componentName != null) {
                    if (!alreadyHeld) {
                        SharedUtils.wakeLockHolder!!.acquire()
                    }
                    return componentName
                }
            }
            return null
        }

        @JvmStatic
        fun releaseWakeLock(intent: Intent) {
            synchronized(SharedUtils.lock) {
                // Only intents carrying the mark release the lock. Clearing the mark first means a
                // second call with the same intent releases nothing, which keeps acquires and
                // releases paired.
                if (SharedUtils.wakeLockHolder != null && intent.getBooleanExtra(
                        "com.google.firebase.iid.WakeLockHolder.wakefulintent",
                        false
                    )
                ) {
                    intent.putExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", false)
                    SharedUtils.wakeLockHolder!!.release()
                }
            }
        }

        // Requires 0 <= index < size. A negative index is reported first; otherwise a negative
        // size throws IllegalArgumentException, and a too-large index gives, for index 5 and size
        // 5, 'index (5) must be less than size (5)'.
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val desc: String
            if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException(
                        StringBuilder(size.toString().length + 15).append("negative size: ")
                            .append(
                                size
                            ).toString()
                    )
                }
                desc = ObjectEquality.format(
                    "%s (%s) must be less than size (%s)",
                    "index",
                    index,
                    size
                )
            } else {
                desc = ObjectEquality.format("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(desc)
        }

        // Checks only the upper bound: (10, 10) passes because toIndex may equal size, while (11,
        // 10) is reported through Check.failIndex; negative values are not checked here.
        @JvmStatic
        fun checkFromToIndex(
            toIndex: Int,
            size: Int
        ) {
            if (toIndex <= size) {
                return
            }
            Check.failIndex("toIndex (", toIndex, ") is greater than size (", size, ").")
        }
    }
}
