/*
 * Static helpers for several separate jobs: reading and writing binary dex profile data, a
 * resumable chunked HTTP PUT upload, blocking waits on task completion sources, coroutine context
 * helpers and small utilities. Profile bytes are inflated by inflateBytes and parsed by
 * parseProfileLines, readMetadataV1 or readMetadataV2 into DexProfileData entries. writeProfile
 * turns entries back into bytes through buildProfileBytes, writeMethodIndices, writeFlagsBitmap
 * and deflate. uploadFile validates its input and hands off to uploadChunks, which alternates
 * uploadChunk with a status query read through parseRangeHeader. Every multi-byte profile integer
 * is unsigned little-endian, so readers and writers must agree on field widths and order.
 */
package unnamed

import android.content.Context
import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import com.google.android.gms.common.api.Status
import com.halabtech.htufiles.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.BitSet
import java.util.Collections
import java.util.Objects
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted

/**
 * Subclasses supply updateActive, and setActive is an overridable hook. The companion below holds
 * all the static helpers, none of which need an instance.
 */
abstract class ProfileUtils {

    /**
     * The default body is empty, so a subclass that doesn't override it ignores the call.
     */
    open fun setActive(active: Boolean) {
    }

    abstract fun updateActive(active: Boolean)

    companion object {
        @JvmField
        var flagUnused = false
        @JvmField
        var reflectedMethod: Method? = null
        // Shared zero-length arrays. Having no elements, they can be handed to any number of
        // callers without one caller's writes reaching another.
        @JvmField
        val EMPTY_INTS: IntArray = IntArray(0)
        @JvmField
        val EMPTY_OBJECTS: Array<Any?> = arrayOfNulls<Any>(0)
        // Named marker objects. Each is built with the same first argument and its own label, and
        // as separate instances they can be compared by identity.
        @JvmField
        val COMPLETING_ALREADY: ResultHolder = ResultHolder(15, "COMPLETING_ALREADY")
        @JvmField
        val COMPLETING_WAITING_CHILDREN: ResultHolder = ResultHolder(15, "COMPLETING_WAITING_CHILDREN")
        @JvmField
        val COMPLETING_RETRY: ResultHolder = ResultHolder(15, "COMPLETING_RETRY")
        @JvmField
        val TOO_LATE_TO_CANCEL: ResultHolder = ResultHolder(15, "TOO_LATE_TO_CANCEL")
        @JvmField
        val SEALED: ResultHolder = ResultHolder(15, "SEALED")
        // One shared BoolResult per value, so callers can reuse these instead of building new
        // ones.
        @JvmField
        val BOOLEAN_FALSE: BoolResult = BoolResult(false)
        @JvmField
        val BOOLEAN_TRUE: BoolResult = BoolResult(true)
        // Four-byte signatures ending in a zero byte. The two differ only in their third byte.
        @JvmField
        val PROF_MAGIC: ByteArray = byteArrayOf(112, 114, 111, 0)
        @JvmField
        val PROFM_MAGIC: ByteArray = byteArrayOf(112, 114, 109, 0)
        @JvmField
        val NONE: ResultHolder = ResultHolder(15, "NONE")
        @JvmField
        val PENDING: ResultHolder = ResultHolder(15, "PENDING")
        // The two request operations share every argument except their name, and OPERATIONS lists
        // them in register, unregister order.
        @JvmField
        val REGISTER_OP: RequestOp = RequestOp("register", -1, 1L, true)
        @JvmField
        val UNREGISTER_OP: RequestOp = RequestOp("unregister", -1, 1L, true)
        @JvmField
        val OPERATIONS: Array<RequestOp> = arrayOf(REGISTER_OP, UNREGISTER_OP)
        @JvmStatic
        fun createNetworkIoExecutor(): ExecutorService {
            // Each call builds a new single-thread executor, so tasks submitted to it run one at a
            // time in submission order. The caller owns it and must shut it down.
            return Executors.newSingleThreadExecutor(NamedThreadFactory("Firebase-Messaging-Network-Io"))
        }

        @JvmStatic
        fun createStoreManager(context: Context, config: StoreConfig, callback: StoreCallback): ManifestStore {
            // The stores are given the application context rather than the context passed in.
            val appContext = context.applicationContext
            val appId = config.appIdentity
            // The store name joins the identity key and the source id with an underscore: key
            // "abc" and source id 7 give "abc_7". All three backing stores receive this same name,
            // and startProfileUpload derives its base name the same way.
            val storeName = appId.key + "_" + config.sourceId
            // requireNonNull throws NullPointerException when the application context is null, and
            // the later call does the same for a null package name.
            val preferenceStore = LedgerStore(Objects.requireNonNull(appContext), storeName)
            val cacheFile = DigestFile(appContext, storeName)
            val fileStore = KeystoreKeyProvider(appContext, storeName)
            return ManifestStore(config, callback, preferenceStore, cacheFile, fileStore,
                Objects.requireNonNull(appContext.packageName))
        }

        /**
         * Create and return a base HttpUrlConnection configured for PUT requests.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun openPutConnection(uri: URL?): HttpURLConnection {
            // The !! throws NullPointerException for a null URL. Redirects are not followed, so a
            // 308 reply reaches the caller, where uploadChunk and uploadChunks read it as a
            // partial-commit answer carrying a Range header.
            val conn = uri!!.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.doOutput = true
            conn.requestMethod = "PUT"
            // The connect timeout is 20 seconds and the read timeout 120 seconds. Exceeding either
            // shows up as an IOException from the request.
            conn.connectTimeout = 20000
            conn.readTimeout = 120000
            return conn
        }

        /**
         * Adds the specified `element` to `context`.
         */
        @JvmStatic
        fun plusElement(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
            // Delegates to CoroutineHelpers.plus, with the element first and the context second.
            return CoroutineHelpers.plus(element, context)
        }

        /**
         * Uploads the contents of `srcUri` to `parsedUrl` in chunks of `chunkSize` bytes.
         *
         * `chunkSize` must be a multiple of 262144 between 262144 and 8388608.
         *
         * @param context   for talking to the ContentResolver
         * @param srcUri    file to upload; opened in read-only mode
         * @param fileSize  number of bytes to upload
         * @param canceled  aborts the operation when it becomes true
         * @param suspended pauses the operation while it is true
         * @param cb        triggered with the number of bytes the server has committed
         * @throws ErrnoException       if things went wrong at the filesystem level
         * @throws IOException          if things go sufficiently wrong at the network level
         * @throws InterruptedException if the thread is interrupted while sleeping
         */
        @Throws(ErrnoException::class, IOException::class, InterruptedException::class)
        @JvmStatic
        fun uploadFile(context: Context, srcUri: Uri, fileSize: Long, parsedUrl: URL?, chunkSize: Int,
                       canceled: AtomicBoolean, suspended: AtomicBoolean, cb: ProgressListener) {
            // Only a non-empty file is accepted, with a chunk size that is a whole multiple of
            // 262144 bytes from 1 to 32 multiples, that is 262144 to 8388608. For example, 1048576
            // passes, 300000 fails the modulus test and 16777216 fails the upper bound. Rejected
            // input goes to Checks.fail("size") and nothing is uploaded.
            if (fileSize >= 1L && chunkSize >= 262144 && chunkSize <= 8388608 && chunkSize % 262144 == 0) {
                // The file is opened read-only. A null descriptor is reported as "open" and the
                // method returns without uploading.
                val descriptor = context.contentResolver.openFileDescriptor(srcUri, "r")
                if (descriptor == null) {
                    Checks.fail("open")
                    return
                }
                // use closes the descriptor whether uploadChunks returns normally, stops through
                // Checks.fail or throws.
                descriptor.use { pfd -> uploadChunks(pfd, fileSize, parsedUrl, chunkSize, canceled, suspended, cb) }
                return
            }
            Checks.fail("size")
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readFully(input: InputStream, length: Int): ByteArray? {
            // A single read may return fewer bytes than asked, so this loops until length bytes
            // are in place. A negative count means the stream ended early, which is reported and
            // null returned. A length of zero returns an empty array without reading. Callers in
            // this file apply !! to the result.
            val result = ByteArray(length)
            var offset = 0
            while (offset < length) {
                val bytesRead = input.read(result, offset, length - offset)
                if (bytesRead < 0) {
                    Checks.fail("Not enough bytes to read: $length")
                    return null
                }
                offset += bytesRead
            }
            return result
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readDeltaEncodedInts(source: ByteArrayInputStream, size: Int): IntArray {
            // Each entry is a 2-byte unsigned delta added to a running total that starts at zero,
            // so deltas 3, 2, 5 give 3, 5, 10. The output never decreases, and size entries
            // consume exactly 2 × size bytes.
            val data = IntArray(size)
            var lastLoaded = 0
            for (i in 0 until size) {
                val diff = readUnsignedLE(source, 2).toInt()
                lastLoaded += diff
                data[i] = lastLoaded
            }
            return data
        }

        @Throws(IOException::class)
        @JvmStatic
        fun inflateBytes(inputStream: FileInputStream, size: Int, outputSize: Int): ByteArray {
            // Reads the compressed input in 2048-byte pieces and inflates it into a buffer of
            // exactly outputSize bytes, which never grows. The checks require that the stream
            // doesn't end early, that exactly size compressed bytes were consumed and that the
            // inflater reached the end of the compressed data. Each failure throws
            // IllegalStateException. Data that would decompress past outputSize can't fit, leaves
            // the inflater unfinished and is rejected by a check.
            val inflater = Inflater()
            // inflate the data
            var output: ByteArray
            try {
                output = ByteArray(outputSize)
                var offset = 0
                val bytesRead = ByteArray(2048)
                var totalBytesRead = 0
                // A stream that needs a preset dictionary also stops the loop, and one of the
                // checks below then fails.
                while (!inflater.finished() && !inflater.needsDictionary() && totalBytesRead < size) {
                    val length = inputStream.read(bytesRead)
                    check(length >= 0) { "Invalid zip data. Stream ended after $totalBytesRead bytes. Expected " + size + " bytes" }
                    inflater.setInput(bytesRead, 0, length)
                    try {
                        // Inflated bytes are appended at offset, and the remaining room,
                        // outputSize - offset, caps how much each call may write.
                        offset += inflater.inflate(output, offset, outputSize - offset)
                    } catch (e: DataFormatException) {
                        // Malformed compressed data becomes an unchecked IllegalStateException
                        // rather than an IOException, so callers that catch only IOException won't
                        // see it.
                        throw IllegalStateException(e.message)
                    }
                    totalBytesRead += length
                }
                check(totalBytesRead == size) { "Didn't read enough bytes during decompression. expected=$size actual=$totalBytesRead" }
                check(inflater.finished()) { "Inflater did not finish" }
            } finally {
                // end() releases the inflater's native memory on success and on every thrown
                // check.
                inflater.end()
            }
            return output
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readVersionedMetadata(data: FileInputStream, magic: ByteArray, version: ByteArray, dexFileData: Array<DexProfileData>): Array<DexProfileData>? {
            // Chooses the layout by magic. The older magic takes a 1-byte dex count and the
            // current one a 2-byte count; both then read a 4-byte uncompressed size, a 4-byte
            // compressed size and the deflated body. After inflating, one more byte is read: end
            // of stream gives -1 and passes, while a byte above zero is reported as trailing
            // content. Any other magic is reported as unsupported and null returned.
            val isOldMetadata = magic.contentEquals(ProfileConstants.METADATA_V1)
            if (isOldMetadata) {
                // The older metadata can't be paired with a BLOCK_FORMAT version. That pairing is
                // reported and null returned before any bytes are read.
                if (ProfileConstants.BLOCK_FORMAT.contentEquals(version)) {
                    val message = "Requires new Baseline Profile Metadata. Please rebuild the " +
                            "APK with Android Gradle Plugin 7.2 Canary 7 or higher"
                    Checks.fail(message)
                    return null
                }

                if (magic.contentEquals(ProfileConstants.METADATA_V1)) {
                    val numDexFiles = readUnsignedLE(data, 1).toInt()
                    val uncompressedSize = readUnsignedLE(data, 4)
                    val compressedSize = readUnsignedLE(data, 4).toInt()
                    val inflated = inflateBytes(data, compressedSize, uncompressedSize.toInt())
                    if (data.read() > 0) {
                        Checks.fail("Content found after the end of file")
                        return null
                    }
                    return ByteArrayInputStream(inflated).use { bais -> readMetadataV1(bais, numDexFiles, dexFileData) }
                } else {
                    Checks.fail("Unsupported meta version")
                    return null
                }
            } else { // current metadata format
                if (magic.contentEquals(ProfileConstants.METADATA_V2)) {
                    val numDexFiles = readUnsignedLE(data, 2).toInt()
                    val uncompressedSize = readUnsignedLE(data, 4)
                    val compressedSize = readUnsignedLE(data, 4).toInt()
                    val inflated = inflateBytes(data, compressedSize, uncompressedSize.toInt())
                    if (data.read() > 0) {
                        Checks.fail("Content found after the end of file")
                        return null
                    }
                    // The version is passed through because readMetadataV2 stores class lists only
                    // for PLAIN_FORMAT.
                    return ByteArrayInputStream(inflated).use { bais -> readMetadataV2(bais, version, numDexFiles, dexFileData) }
                } else {
                    Checks.fail("Unsupported meta version")
                    return null
                }
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readMetadataV1(data: ByteArrayInputStream, numDexFiles: Int, dexFileData: Array<DexProfileData>): Array<DexProfileData>? {
            // Empty inflated input returns a new empty array rather than dexFileData. Otherwise
            // the declared count must match the caller's entries.
            if (data.available() == 0) {
                return arrayOf()
            }
            // ensure the number of dex files found match the existing dex files
            if (numDexFiles != dexFileData.size) {
                Checks.fail("Mismatched number of dex files found in metadata")
                return null
            }

            // The body holds all key headers first (a 2-byte key length, a 2-byte class count and
            // the UTF-8 key), then one delta-encoded class list per dex in the same order. Keys
            // and counts are therefore collected before any list is read.
            val dexFileKeys = arrayOfNulls<String>(numDexFiles)
            val classSizes = IntArray(numDexFiles)
            for (i in 0 until numDexFiles) {
                val dexKeySize = readUnsignedLE(data, 2).toInt()
                classSizes[i] = readUnsignedLE(data, 2).toInt()
                val bytes = readFully(data, dexKeySize)!!
                dexFileKeys[i] = bytes.toString(StandardCharsets.UTF_8)
            }

            // Matching is by position: entry i must carry exactly the name of dexFileData[i], and
            // the first mismatch aborts with null. Matched entries are changed in place, and the
            // same array is returned.
            for (i in 0 until numDexFiles) {
                val dexData = dexFileData[i]
                if (dexData.dexName == dexFileKeys[i]) {
                    dexData.classSetSize = classSizes[i]
                    dexData.classes = readDeltaEncodedInts(data, dexData.classSetSize)
                } else {
                    Checks.fail("Order of dexfiles in metadata did not match baseline")
                    return null
                }
            }

            return dexFileData
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readMetadataV2(
            data: ByteArrayInputStream,
            version: ByteArray?,
            numDexFiles: Int,
            dexFileData: Array<DexProfileData>
        ): Array<DexProfileData>? {
            // Empty input returns a new empty array. Otherwise the entry count must equal
            // dexFileData.size.
            if (data.available() == 0) {
                return arrayOf()
            }
            // ensure the number of dex files found match the existing dex files
            if (numDexFiles != dexFileData.size) {
                Checks.fail("Mismatched number of dex files found in metadata")
                return null
            }

            var receivedDexFileData: DexProfileData?
            for (i in 0 until numDexFiles) {
                // Each entry holds a 2-byte value that is read and discarded, a 2-byte key length,
                // the UTF-8 key, a 4-byte count stored as typeIdCount, a 2-byte list length and
                // that many 2-byte class deltas.
                readUnsignedLE(data, 2).toInt() // hash
                val dexKeySize = readUnsignedLE(data, 2).toInt()
                val bytes = readFully(data, dexKeySize)!!
                val dexKey = bytes.toString(StandardCharsets.UTF_8)

                val classSize = readUnsignedLE(data, 4)
                val methodSize = readUnsignedLE(data, 2).toInt()

                // Reset for each entry, so a miss on this entry can't be hidden by the previous
                // entry's match.
                receivedDexFileData = null

                // Entries are matched by name, not by position. The key is cut after its first
                // "!", or failing that its first ":", so "base.apk!classes2.dex" and
                // "base.apk:classes2.dex" both look up "classes2.dex". A key with no separator, or
                // with one at index 0, is used whole, and an unmatched key returns null.
                if (dexFileData.isNotEmpty()) {
                    // Strip everything up to the first "!" (or else ":") from the key
                    var separatorIndex = dexKey.indexOf("!")
                    if (separatorIndex < 0) {
                        separatorIndex = dexKey.indexOf(":")
                    }
                    val strippedDexKey = if (separatorIndex > 0) dexKey.substring(separatorIndex + 1) else dexKey
                    for (j in dexFileData.indices) {
                        if (dexFileData[j].dexName == strippedDexKey) {
                            receivedDexFileData = dexFileData[j]
                            break
                        }
                    }
                }

                if (receivedDexFileData == null) {
                    Checks.fail("Missing profile key: $dexKey")
                    return null
                }

                val dexData = receivedDexFileData
                dexData.typeIdCount = classSize
                // The deltas are always read so the stream stays aligned for the next entry. They
                // are stored only when version equals PLAIN_FORMAT; otherwise only typeIdCount
                // changes.
                val resultClassIndices = readDeltaEncodedInts(data, methodSize)
                if (version.contentEquals(ProfileConstants.PLAIN_FORMAT)) {
                    dexData.classSetSize = methodSize
                    dexData.classes = resultClassIndices
                }
            }
            return dexFileData
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readProfileFromStream(data: FileInputStream, magic: ByteArray, apkName: String): Array<DexProfileData>? {
            // Only COMPRESSED_FORMAT is accepted. Its header is a 1-byte dex count, a 4-byte
            // uncompressed size and a 4-byte compressed size. The deflated body follows and must
            // be the last content in the stream.
            if (magic.contentEquals(ProfileConstants.COMPRESSED_FORMAT)) {
                val numDexFiles = readUnsignedLE(data, 1).toInt()
                val uncompressedSize = readUnsignedLE(data, 4)
                val compressedSize = readUnsignedLE(data, 4).toInt()
                val inflated = inflateBytes(data, compressedSize, uncompressedSize.toInt())
                if (data.read() > 0) {
                    Checks.fail("Content found after the end of file")
                    return null
                }
                return ByteArrayInputStream(inflated).use { bais -> parseProfileLines(bais, apkName, numDexFiles) }
            } else {
                Checks.fail("Unsupported version")
                return null
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readUnsignedLE(inputStream: InputStream, byteCount: Int): Long {
            // Assembles byteCount bytes, least significant first. Masking with 0xFF turns each
            // signed byte into a value from 0 to 255, so bytes 0x34, 0x12 with byteCount 2 give
            // 0x1234, or 4660. Callers here pass 1, 2 or 4, so the result stays a non-negative
            // Long.
            var value = 0L
            val array = readFully(inputStream, byteCount)!!
            for (i in 0 until byteCount) {
                value += (array[i].toLong() and 0xFF) shl (i * 8)
            }
            return value
        }

        @Throws(IOException::class)
        @JvmStatic
        fun parseProfileLines(input: ByteArrayInputStream, apkName: String, numDexFiles: Int): Array<DexProfileData>? {
            // Empty input returns an empty array. Otherwise all numDexFiles headers come first,
            // followed by one body per dex in header order, so every header is read before any
            // body.
            if (input.available() == 0) {
                return arrayOf()
            }
            // The header fields, in order, are a 2-byte key length, a 2-byte class count, a 4-byte
            // hot method region size, a 4-byte checksum, a 4-byte method id count and the UTF-8
            // key. Each entry starts with a zero-filled class array of the header's count and an
            // empty TreeMap for method flags.
            val result = Array(numDexFiles) {
                val dexKeySize = readUnsignedLE(input, 2).toInt()
                val numClasses = readUnsignedLE(input, 2).toInt()
                val hotMethodRegionSize = readUnsignedLE(input, 4)
                val dexChecksum = readUnsignedLE(input, 4)
                val numMethodIds = readUnsignedLE(input, 4)
                val classSet = IntArray(numClasses)
                val dexKeyBytes = readFully(input, dexKeySize)!!
                val dexKey = dexKeyBytes.toString(StandardCharsets.UTF_8)
                DexProfileData(
                    apkName,
                    dexKey,
                    dexChecksum,
                    numClasses,
                    hotMethodRegionSize.toInt(),
                    numMethodIds.toInt(),
                    classSet,
                    TreeMap(),
                )
            }

            for (i in 0 until numDexFiles) {
                val item = result[i]
                // The method region is bounded by byte count, not entry count: it ends where
                // available() has dropped by hotMethodRegionSize. With 1000 bytes left and a
                // region of 40, method entries are read until 960 remain.
                val baseline = input.available()
                val requiredStartOffset = item.hotMethodRegionSize
                val requiredEndOffsetExclusive = item.numMethodIds
                val flags = item.methods
                val requiredStartPosition = baseline - requiredStartOffset

                // parse the method blocks
                var currentMethodIndex = 0
                while (input.available() > requiredStartPosition) {
                    // Method indices are delta-encoded against the previous entry of this dex, and
                    // each one read is marked with flag 1.
                    val methodIndexDiff = readUnsignedLE(input, 2).toInt()
                    currentMethodIndex += methodIndexDiff
                    flags.put(currentMethodIndex, 1)
                    // Inline cache data is skipped, not stored. Each counted entry has a 2-byte
                    // value and a 1-byte count. Counts 6 and 7 carry nothing more; any other count
                    // is followed by that many groups, each made of a 1-byte value, a 1-byte pair
                    // count and that many 2-byte values.
                    var inlineCacheEntriesCount = readUnsignedLE(input, 2).toInt()
                    while (inlineCacheEntriesCount > 0) {
                        readUnsignedLE(input, 2).toInt()
                        var inlineCacheEntries = readUnsignedLE(input, 1).toInt()
                        if (inlineCacheEntries == 6 || inlineCacheEntries == 7) {
                            inlineCacheEntriesCount--
                            continue
                        }
                        while (inlineCacheEntries > 0) {
                            readUnsignedLE(input, 1).toInt()
                            var typeInlineCountPairs = readUnsignedLE(input, 1).toInt()
                            while (typeInlineCountPairs > 0) {
                                readUnsignedLE(input, 2)
                                typeInlineCountPairs--
                            }
                            inlineCacheEntries--
                        }
                        inlineCacheEntriesCount--
                    }
                }

                // Some data may have been skipped.
                if (input.available() != requiredStartPosition) {
                    // The loop exits only once the position is at or past the region end, so a
                    // mismatch here means the last entry ran past it. That is reported and null
                    // returned.
                    Checks.fail("Read too much data during profile line parse")
                    return null
                }

                // parse the class set
                item.classes = readDeltaEncodedInts(input, item.classSetSize)

                // finally, parse the bit flags
                val numMethodBitmapBits = requiredEndOffsetExclusive * 2
                // Two bits per method id, rounded up to whole bytes: 5 ids need 10 bits, which
                // round to 16, so 2 bytes are read.
                val numMethodBitmapBytes = (numMethodBitmapBits + 7) and 7.inv()
                val bitmapBytes = readFully(input, numMethodBitmapBytes / 8)
                // BitSet.valueOf numbers bits from the low bit of the first byte, so bit j sits in
                // byte j / 8 at position j % 8. This is the same layout writeFlagsBitmap produces.
                val bitmapBits = BitSet.valueOf(bitmapBytes!!)

                // update method flags with startup and post-startup information
                for (j in 0 until requiredEndOffsetExclusive) {
                    // The first half of the bitmap sets flag 2 and the second half, offset by the
                    // method id count, sets flag 4. Both are ORed onto any flag 1 from the method
                    // region. With 5 ids, bits 3 and 8 set give method 3 the value 6, or 7 if the
                    // region also listed it.
                    var methodFlags = 0
                    if (bitmapBits[j]) {
                        methodFlags = 2
                    }
                    if (bitmapBits[j + requiredEndOffsetExclusive]) {
                        methodFlags = methodFlags or 4
                    }
                    // Methods with neither bit get no new entry, so a method found neither in the
                    // region nor in the bitmap has none.
                    if (methodFlags != 0) {
                        flags[j] = methodFlags or (flags[j] ?: 0)
                    }
                }
            }

            return result
        }

        @JvmStatic
        fun parseRangeHeader(header: String?, fileSize: Long): Long? {
            // Reads the Range header of a 308 reply and accepts only a range starting at byte 0,
            // returning the next offset. "bytes=0-262143" with fileSize 1000000 gives 262144, and
            // find allows surrounding text. A null header, no match, a null parse result or a next
            // offset outside 1..fileSize all give null.
            val pattern = Pattern.compile("bytes=0-(\\d+)")
            if (header != null) {
                val matcher = pattern.matcher(header)
                val match = if (!matcher.find(0)) null else RegexMatch(matcher, header)
                if (match != null) {
                    val lastOffset = LongParser.parseLong(match.groupValues()[1] as String)
                    if (lastOffset != null) {
                        val nextOffset = lastOffset + 1L
                        if (1L <= nextOffset && nextOffset <= fileSize) {
                            return nextOffset
                        }
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun clearCheckpoint(guard: LeaseGuard, state: CheckpointState) {
            // The guard is validated and the key provider reset before anything is deleted. The
            // casts require the state to hold a KeystoreKeyProvider, a File and a List of names,
            // or ClassCastException is thrown. Each file then goes through deleteFileIfPresent,
            // which validates and resets again for every file.
            guard.validate()
            (state.keyProvider as KeystoreKeyProvider).reset()
            for (name in state.fileNames as List<String>) deleteFileIfPresent(guard, state.keyProvider as KeystoreKeyProvider, state.directory as File, name)
        }

        @JvmStatic
        fun getResourceIdFromAttr(context: Context, attr: Int): Int {
            // Resolves attr from the Animation_Activity style, returning -1 when the attribute has
            // no resource id. The TypedArray is recycled after the single read.
            val typedArray = context.obtainStyledAttributes(
                android.R.style.Animation_Activity, intArrayOf(attr)
            )
            val resourceId = typedArray.getResourceId(0, -1)
            typedArray.recycle()
            return resourceId
        }

        @Throws(IOException::class)
        @JvmStatic
        fun writeProfile(stream: ByteArrayOutputStream, type: ByteArray?, profileData: Array<DexProfileData>): Boolean {
            // BLOCK_FORMAT writes a block table followed by the block data. Three blocks are built
            // in memory first: type 1 holds the dex headers stored raw, and types 3 (class lists)
            // and 4 (method data) are deflated. Each block checks its byte count against a running
            // tally, so a DexProfileData whose counts disagree with its contents throws
            // IllegalStateException before anything reaches stream.
            if (type.contentEquals(ProfileConstants.BLOCK_FORMAT)) {
                val blocks: MutableList<ProfileBlock> = ArrayList(3)
                val blockRawData: MutableList<ByteArray> = ArrayList(3)
                blocks.add(ByteArrayOutputStream().use { os ->
                    writeShort(os, profileData.size)
                    // The tally starts at 2 for the dex count. Each dex then adds 2 for the key
                    // length, 12 for its three 4-byte fields and the key's UTF-8 length.
                    var dexBlockSize = 2
                    // write header
                    for (dexFileData in profileData) {
                        writeUnsigned(os, dexFileData.dexChecksum.toLong(), 4)
                        writeUnsigned(os, dexFileData.typeIdCount.toLong(), 4)
                        writeUnsigned(os, dexFileData.numMethodIds.toLong(), 4)
                        // write the dex file descriptor (variable length)
                        val descriptor = profileKey(dexFileData.apkName, dexFileData.dexName, type)
                        dexBlockSize += 2 + 4 * 3
                        val utf8Length = descriptor.toByteArray(StandardCharsets.UTF_8).size
                        writeShort(os, utf8Length)
                        dexBlockSize += utf8Length
                        os.write(descriptor.toByteArray(StandardCharsets.UTF_8))
                    }
                    val result = os.toByteArray()
                    check(dexBlockSize == result.size) {
                        "Expected size " + dexBlockSize + ", does not match actual size " + result.size
                    }
                    ProfileBlock(1, result, false)
                })
                ByteArrayOutputStream().use { os ->
                    var classBlockSize = 0
                    for ((index, dexFileData) in profileData.withIndex()) {
                        // write dex file index
                        writeShort(os, index)
                        // The 4 covers the two 2-byte fields, index and class count, and 2 bytes
                        // follow per class. A classes array whose length differs from classSetSize
                        // fails the size check.
                        classBlockSize += 4
                        // write class count
                        writeShort(os, dexFileData.classSetSize)
                        classBlockSize += 2 * dexFileData.classSetSize
                        // write delta encoded class indices
                        var prev = 0
                        for (currClassIdx in dexFileData.classes) {
                            writeShort(os, currClassIdx - prev)
                            prev = currClassIdx
                        }
                    }
                    val dataBytes = os.toByteArray()
                    // sanity check
                    check(classBlockSize == dataBytes.size) {
                        "Expected size " + classBlockSize + ", does not match actual size " + dataBytes.size
                    }
                    blocks.add(ProfileBlock(3, dataBytes, true))
                }
                blocks.add(ByteArrayOutputStream().use { os ->
                    // write method data
                    var methodBlockSize = 0
                    for ((index, dexFileData) in profileData.withIndex()) {
                        // merge all flags together
                        var mergedFlags = 0
                        // The OR of every method's flags, written as a 2-byte summary ahead of the
                        // bitmap.
                        for (value in dexFileData.methods.values) mergedFlags = mergedFlags or value
                        // Encode method flags.
                        val flagsCompressed = ByteArrayOutputStream().use { bs ->
                            writeFlagsBitmap(bs, dexFileData)
                            bs.toByteArray()
                        }
                        val methodIndices = ByteArrayOutputStream().use { ms ->
                            writeMethodIndices(ms, dexFileData)
                            ms.toByteArray()
                        }
                        // write dex file index
                        writeShort(os, index)
                        // Each dex adds 6 bytes for its 2-byte index and 4-byte size field, plus
                        // the granular data: the bitmap, the 2-byte merged flags and the hot
                        // method entries.
                        val granularDataSize =
                            flagsCompressed.size + 2 + methodIndices.size // additional 2 bytes for the merged flags
                        methodBlockSize += 6
                        writeUnsigned(os, granularDataSize.toLong(), 4)
                        // write merged method flags
                        writeShort(os, mergedFlags)
                        os.write(flagsCompressed)
                        os.write(methodIndices)
                        methodBlockSize += granularDataSize
                    }
                    val data = os.toByteArray()
                    // sanity check
                    check(methodBlockSize == data.size) {
                        "Expected size " + methodBlockSize + ", does not match actual size " + data.size
                    }
                    ProfileBlock(4, data, true)
                })
                // write file header: block count followed by one 16 byte header per block
                var currentOffset = 12L + blocks.size * 16
                // Offsets count 12 bytes ahead of the first block header, of which this method
                // writes only the 4-byte block count. With three blocks, the first block's data is
                // recorded at offset 60, and each later offset adds the stored size of the block
                // before it.
                writeUnsigned(stream, blocks.size.toLong(), 4)
                // write block headers
                for (block in blocks) {
                    val totalBlockSize: Long
                    // Block types 1 to 5 are written as codes 0 to 4, and any other type throws
                    // NullPointerException. The blocks built here use types 1, 3 and 4, written as
                    // 0, 2 and 3.
                    val blockType = when (block.type) {
                        1 -> 0L
                        2 -> 1L
                        3 -> 2L
                        4 -> 3L
                        5 -> 4L
                        else -> {
                            throw NullPointerException()
                        }
                    }
                    writeUnsigned(stream, blockType, 4)
                    writeUnsigned(stream, currentOffset, 4)
                    // Each header entry is 16 bytes: the type code, the offset, the stored size
                    // and the uncompressed size. Compressed blocks record both sizes, while raw
                    // blocks record their size and 0.
                    if (block.compress) {
                        val uncompressedLength = block.data.size.toLong()
                        val compressedData = deflate(block.data)
                        blockRawData.add(compressedData)
                        writeUnsigned(stream, compressedData.size.toLong(), 4)
                        writeUnsigned(stream, uncompressedLength, 4)
                        totalBlockSize = compressedData.size.toLong()
                    } else {
                        blockRawData.add(block.data)
                        writeUnsigned(stream, block.data.size.toLong(), 4)
                        writeUnsigned(stream, 0L, 4)
                        totalBlockSize = block.data.size.toLong()
                    }
                    currentOffset += totalBlockSize
                }
                // write the data
                for (blockData in blockRawData) {
                    stream.write(blockData)
                }
            } else if (type.contentEquals(ProfileConstants.COMPRESSED_FORMAT)) {
                // COMPRESSED_FORMAT writes a 1-byte dex count, so a count above 255 keeps only its
                // low byte. Both sizes follow, then the deflated header-first body from
                // buildProfileBytes, which is the layout readProfileFromStream reads.
                val byteData = buildProfileBytes(profileData, type)
                writeUnsigned(stream, profileData.size.toLong(), 1) // number of dex files
                writeUnsigned(stream, byteData.size.toLong(), 4) // uncompressed data length
                val compressedData = deflate(byteData)
                writeUnsigned(stream, compressedData.size.toLong(), 4) // compressed data length
                stream.write(compressedData)
                return true
            } else if (type.contentEquals(ProfileConstants.FLAGGED_FORMAT)) {
                // write number of dex files
                writeUnsigned(stream, profileData.size.toLong(), 1)
                // FLAGGED_FORMAT is uncompressed. Each dex gets a 2-byte key length, a 2-byte
                // class count, a 4-byte length of the method list (4 bytes per method), a 4-byte
                // checksum and the key. Then come each method key with a zero 2-byte field, and
                // finally the class indices as they are, not delta-encoded.
                for (dexFileData in profileData) {
                    val flagsCount = dexFileData.methods.size * 4
                    val descriptor = profileKey(dexFileData.apkName, dexFileData.dexName, type)
                    val descriptorLength = descriptor.toByteArray(StandardCharsets.UTF_8).size
                    // write strings size
                    writeShort(stream, descriptorLength)
                    writeShort(stream, dexFileData.classes.size)
                    writeUnsigned(stream, flagsCount.toLong(), 4)
                    writeUnsigned(stream, dexFileData.dexChecksum.toLong(), 4)
                    stream.write(descriptor.toByteArray(StandardCharsets.UTF_8))
                    // write flags data
                    for (classIndex in dexFileData.methods.keys) {
                        writeShort(stream, classIndex)
                        // second two bytes are flags, unused here
                        writeShort(stream, 0)
                    }
                    // write class data
                    for (classAndMethodIdx in dexFileData.classes) {
                        writeShort(stream, classAndMethodIdx)
                    }
                }
            } else if (type.contentEquals(ProfileConstants.INTERLEAVED_FORMAT)) {
                // INTERLEAVED_FORMAT uses the same framing as COMPRESSED_FORMAT; only the body
                // layout from buildProfileBytes differs.
                val byteData: ByteArray = buildProfileBytes(profileData, type)
                writeUnsigned(stream, profileData.size.toLong(), 1) // number of dex files
                writeUnsigned(stream, byteData.size.toLong(), 4) // uncompressed data length
                val compressedData = deflate(byteData)
                writeUnsigned(stream, compressedData.size.toLong(), 4) // compressed data length
                stream.write(compressedData)
                return true
            } else if (type.contentEquals(ProfileConstants.PLAIN_FORMAT)) {
                // number of dex files
                writeShort(stream, profileData.size)
                // PLAIN_FORMAT is uncompressed: a 2-byte dex count, then for each dex its key
                // length, method count, class count, checksum, key, every method key and every
                // class index, all written raw.
                for (dexFileData in profileData) {
                    val methodFlags = dexFileData.methods
                    val descriptor = profileKey(dexFileData.apkName, dexFileData.dexName, type)
                    val utf8Length = descriptor.toByteArray(StandardCharsets.UTF_8).size
                    // write strings size
                    writeShort(stream, utf8Length)
                    writeShort(stream, methodFlags.size)
                    writeShort(stream, dexFileData.classes.size)
                    writeUnsigned(stream, dexFileData.dexChecksum.toLong(), 4)
                    // write descriptor
                    stream.write(descriptor.toByteArray(StandardCharsets.UTF_8))
                    // write flags data
                    for (classIndex in methodFlags.keys) {
                        writeShort(stream, classIndex)
                    }
                    // write class data
                    for (classAndMethodIdx in dexFileData.classes) {
                        writeShort(stream, classAndMethodIdx)
                    }
                }
            } else {
                // Any other type writes nothing and returns false. Every recognized type returns
                // true.
                return false
            }

            return true
        }

        @Throws(ErrnoException::class, IOException::class, InterruptedException::class)
        @JvmStatic
        fun uploadChunks(pfd: ParcelFileDescriptor, size: Long, destinationUrl: URL?, chunkSize: Int,
                         canceled: AtomicBoolean, suspended: AtomicBoolean, callback: ProgressListener) {
            // Sends size bytes in chunks, resuming from whatever offset the server reports. Each
            // pass reads one chunk at offset and sends it. On anything short of clear progress, it
            // asks the server for its committed range: progress there resets the retry count,
            // while no progress retries the same chunk until five passes have failed. Progress
            // goes to callback as absolute byte counts, ending with size on completion.
            val fd = pfd.fileDescriptor
            // The descriptor is rewound because chunks are read with Os.read, which advances the
            // shared file position.
            Os.lseek(fd, 0, OsConstants.SEEK_SET)

            var offset: Long = 0
            var numRetries = 0
            while (offset < size) {
                if (canceled.get()) {
                    Checks.fail("cancelled")
                    break
                }

                // While suspended, the loop polls every 200 ms and still honours cancellation. The
                // pause happens before a chunk is read, never in the middle of one.
                while (suspended.get()) { // pause
                    if (canceled.get()) {
                        Checks.fail("cancelled")
                        return
                    }

                    Thread.sleep(200)
                }

                // Every chunk must start on a 262144-byte boundary. A server-reported offset that
                // isn't a multiple of it ends the upload with "alignment".
                if (offset % 262144L != 0L) {
                    Checks.fail("alignment")
                    return
                }

                // read the next chunk
                val chunk_size = Math.min(chunkSize.toLong(), size - offset).toInt()
                // Only the last chunk can be short: size 600000 with chunk size 262144 sends full
                // chunks at 0 and 262144, then 75712 bytes at 524288.
                val data = ByteArray(chunk_size)
                var bytesRead = 0
                while (bytesRead < chunk_size) {
                    // Os.read may return fewer bytes than asked, so this loops. A result of 0
                    // means the file ended before size bytes and is reported as "short".
                    val output = Os.read(fd, data, bytesRead, chunk_size - bytesRead)
                    if (output <= 0) {
                        Checks.fail("short")
                        return
                    }
                    bytesRead += output
                }

                // Set when the upload succeeded without moving past the current offset;
                // the server is then queried without a cancellation check.
                var noProgress = false
                try {
                    // A next offset at or beyond size means the server holds the whole file, so
                    // size is reported once and the upload ends.
                    val nextOffset = uploadChunk(destinationUrl, data, offset, size)
                    if (nextOffset >= size) {
                        callback.onProgress(size)
                        return
                    }
                    if (nextOffset <= offset) {
                        noProgress = true
                    } else {
                        // On clear progress, nextOffset is reported, the file is seeked there and
                        // the next chunk starts. If onProgress or the seek throws, offset still
                        // moves to nextOffset, but control falls through to the status query.
                        try {
                            callback.onProgress(nextOffset)
                            try {
                                Os.lseek(fd, nextOffset, OsConstants.SEEK_SET)
                                numRetries = 0
                                offset = nextOffset
                                continue
                            } catch (e: Exception) {
                                numRetries = 0
                            }
                        } catch (e: Exception) {
                            // fall through to asking the server
                        }
                        offset = nextOffset
                    }
                } catch (e: Exception) {
                    // fall through to asking the server
                }

                // Cancellation is checked before a request is spent on the status query.
                if (!noProgress && canceled.get()) {
                    Checks.fail("cancelled")
                    return
                }

                // Ask the server how much it has committed.
                var headerOffset: Long = -1
                val connection = openPutConnection(destinationUrl)
                try {
                    connection.setRequestProperty("Content-Range", "bytes */$size")
                    connection.setFixedLengthStreamingMode(0)
                    connection.outputStream.close()
                    val responseCode = connection.responseCode
                    if (responseCode == 200 || responseCode == 201) {
                        headerOffset = size
                    } else if (responseCode == 308) {
                        val rangeOffset = parseRangeHeader(connection.getHeaderField("Range"), size)
                        if (rangeOffset != null) {
                            headerOffset = rangeOffset
                        }
                    }
                } catch (e: Exception) {
                    // treated as no progress
                } finally {
                    connection.disconnect()
                }
                if (headerOffset >= size) {
                    callback.onProgress(size)
                    return
                }

                // Server progress beyond offset resets the retries and resumes at the server's
                // offset.
                if (headerOffset > offset) {
                    // the previous upload was successful; move on.
                    callback.onProgress(headerOffset)
                    Os.lseek(fd, headerOffset, OsConstants.SEEK_SET)
                    numRetries = 0 // forget previous retries
                    offset = headerOffset
                    continue
                }

                // numRetries counts passes without progress. Passes 1 to 4 sleep for numRetries
                // seconds, 10 seconds in total, then seek back to offset so the same chunk is read
                // again. The fifth pass ends with "incomplete".
                if (++numRetries < 5) {
                    Thread.sleep(numRetries * 1000L)
                    Os.lseek(fd, offset, OsConstants.SEEK_SET)
                    continue
                }
                Checks.fail("incomplete")
                return
            }
        }

        @JvmStatic
        fun unwrapResult(maybeWrapped: Any?): Any? {
            // Returns the wrapped state when maybeWrapped is a ResultWrapper whose state is
            // non-null. Otherwise it returns the argument itself, including a wrapper whose state
            // is null.
            val wrapper = maybeWrapped as? ResultWrapper
            val cause = wrapper?.state
            return cause ?: maybeWrapped
        }

        @JvmStatic
        fun guardReflection(failureMessage: String, action: LockedAction): Boolean {
            // A result that isn't a Boolean throws ClassCastException. Only missing classes and
            // missing methods are caught and turned into false; any other exception from the
            // action propagates.
            return try {
                val result = action.run() as Boolean
                if (!result) {
                    Log.e("ReflectionGuard", failureMessage)
                }
                result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: $failureMessage")
                false
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: $failureMessage")
                false
            }
        }

        /**
         * Runs `block` with `receiver` in `context`, restoring the thread context afterwards.
         */
        @JvmStatic
        fun runSuspending(context: CoroutineContext, receiver: Any?, countOrElement: Any?, block: Function2<Any?, Any?, Any?>?, completion: Continuation<*>): Any? {
            // The thread context is switched for the call and restored in finally, so it is
            // restored even when block throws. block receives completion wrapped in a
            // ScopedContinuation that carries context, and whatever block returns is returned.
            val oldValue = CoroutineHelpers.updateThreadContext(context, countOrElement)
            val result = try {
                val continuation: Continuation<*> = ScopedContinuation(completion, context)
                if (block != null) {
                    CoroutineHelpers.checkArity(2, block)
                    block.invoke(receiver, continuation)
                } else {
                    block!!
                    val blockContext = continuation.context
                    val wrapped = if (blockContext === EmptyCoroutineContext) {
                        val restricted = RestrictedContinuation(continuation)
                        if (continuation.context !== EmptyCoroutineContext) {
                            Checks.failWith("Coroutines with restricted suspension must have EmptyCoroutineContext")
                            throw NullPointerException()
                        }
                        restricted
                    } else {
                        ScopedContinuation(continuation, blockContext)
                    }
                    CoroutineHelpers.checkArity(2, block)
                    block.invoke(receiver, wrapped)
                }
            } finally {
                CoroutineHelpers.restoreThreadContext(context, oldValue)
            }
            return result
        }

        /**
         * Uploads a single chunk to `destinationUrl`.
         *
         * Returns the first non-committed byte (as reported by the server).
         */
        @Throws(IOException::class)
        @JvmStatic
        fun uploadChunk(destinationUrl: URL?, chunk: ByteArray, startOffset: Long, fileSize: Long): Long {
            // endOffset is inclusive. A 262144-byte chunk at 262144 ends at 524287 and, for a
            // 1000000-byte file, is sent with Content-Range "bytes 262144-524287/1000000".
            val endOffset = startOffset + chunk.size - 1

            var putConn = openPutConnection(destinationUrl)
            try {
                putConn.setRequestProperty("Content-Type",
                    "application/octet-stream")
                putConn.setRequestProperty("Content-Range",
                    "bytes $startOffset-$endOffset/$fileSize")
                // Fixed-length streaming sends the body without buffering it and declares exactly
                // chunk.size bytes, so the write must supply that many.
                putConn.setFixedLengthStreamingMode(chunk.size)
                putConn.outputStream.use { os ->
                    os.write(chunk)
                }
                val responseCode = putConn.responseCode
                // 200 or 201 means the server holds the whole file, returned as fileSize. 308
                // returns the committed end from the Range header. An unusable header throws
                // "range" and any other status throws with its code, both as
                // IllegalStateException, which uploadChunks catches.
                if (responseCode == 200 || responseCode == 201) {
                    return fileSize
                } else if (responseCode == 308) {
                    val header = putConn.getHeaderField("Range")
                    return parseRangeHeader(header, fileSize) ?: throw IllegalStateException("range")
                } else {
                    throw IllegalStateException("status $responseCode")
                }
            } finally {
                putConn.disconnect()
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun writeProfileItemHeader(stream: ByteArrayOutputStream, dexFileData: DexProfileData, descriptor: String) {
            // Field order and widths match the header read by parseProfileLines. The 16 fixed
            // bytes plus the key match the tally in buildProfileBytes.
            writeShort(stream, descriptor.toByteArray(StandardCharsets.UTF_8).size) // utf8 length
            writeShort(stream, dexFileData.classSetSize) // number of classes
            writeUnsigned(stream, dexFileData.hotMethodRegionSize.toLong(), 4) // hot method region size
            writeUnsigned(stream, dexFileData.dexChecksum.toLong(), 4) // dex checksum
            writeUnsigned(stream, dexFileData.numMethodIds.toLong(), 4) // number of method ids
            stream.write(descriptor.toByteArray(StandardCharsets.UTF_8)) // descriptor
        }

        @JvmStatic
        fun deleteFileIfPresent(guard: LeaseGuard, keyProvider: KeystoreKeyProvider, parent: File, fileName: String) {
            // The guard is validated and the key provider reset before the file is touched. A
            // listed file that can't be deleted is reported. Otherwise the directory is listed
            // again, so deletion is confirmed from a fresh listing, and only then is the guard
            // validated once more. A file that was never present passes. If the directory can't be
            // listed, listFileNames returns null and the !! throws.
            guard.validate()
            keyProvider.reset()
            val file = File(parent, fileName)
            if (listFileNames(parent)!!.contains(fileName) && !file.delete()) {
                Checks.fail("Check failed.")
                return
            }
            if (!listFileNames(parent)!!.contains(fileName)) {
                guard.validate()
                return
            }
            Checks.fail("Check failed.")
        }

        @Throws(IOException::class)
        @JvmStatic
        fun writeFlagsBitmap(stream: ByteArrayOutputStream, dexFileData: DexProfileData) {
            // Matches the layout parseProfileLines reads. Startup bits (flag 2) sit at the method
            // index and post-startup bits (flag 4) at the index plus numMethodIds, low bit first
            // in each byte. With numMethodIds 10 the buffer is 3 bytes, and method 3 with flags 6
            // sets mask 0x08 in byte 0 and bit 13, mask 0x20, in byte 1. Flag 1 isn't stored here,
            // and method indices must be below numMethodIds.
            val numClasses = dexFileData.numMethodIds * 2
            val bitmapSize = (numClasses + 7) and 7.inv()
            val buffer = ByteArray(bitmapSize / 8)
            for ((index, flags) in dexFileData.methods) {
                // write startup bit
                val startupBit = flags and 2 != 0
                if (startupBit) {
                    val currMask = 1 shl index % 8
                    buffer[index / 8] = (buffer[index / 8].toInt() or currMask).toByte()
                }

                // write post-startup bit
                val postStartupBit = flags and 4 != 0
                if (postStartupBit) {
                    val postStartupIndex = index + dexFileData.numMethodIds
                    val currMask = 1 shl postStartupIndex % 8
                    buffer[postStartupIndex / 8] = (buffer[postStartupIndex / 8].toInt() or currMask).toByte()
                }
            }

            // write the buffer into the output stream
            stream.write(buffer)
        }

        /**
         * Lets `collector` gather clean-up actions for `list`, then runs all of them,
         * rethrowing the first failure with later ones suppressed.
         */
        @JvmStatic
        suspend fun invokeAll(list: List<*>, collector: TaskCollector) {
            // Collected actions run one after another in collection order, and a failure doesn't
            // stop the rest. Only after all of them have run is the first failure thrown.
            val cleanUps = ArrayList<suspend () -> Unit>()
            // The collector receives a CleanupCollector bound to list and to cleanUps. Only
            // actions added by the time run returns are executed below.
            collector.run(CleanupCollector(list, cleanUps, null))
            var failure: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (e: Throwable) {
                    val previous = failure
                    if (previous == null) {
                        failure = e
                    } else {
                        ProfileConstants.addSuppressed(previous, e)
                    }
                }
            }

            val error = failure
            if (error != null) {
                throw error
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun writeMethodIndices(stream: ByteArrayOutputStream, dexProfileData: DexProfileData) {
            // Only entries with flag 1 are written. Each becomes a 2-byte delta from the
            // previously written index plus a zero inline-cache count, 4 bytes per hot method, so
            // hot methods 5, 9 and 20 give deltas 5, 4 and 11. hotMethodRegionSize must equal 4
            // times the hot method count, because buildProfileBytes and parseProfileLines rely on
            // it. Deltas stay non-negative only when the map iterates keys in ascending order, as
            // a TreeMap does.
            var currentMethodIndex = 0
            for ((methodIndex, flags) in dexProfileData.methods) {
                // only hot methods are written
                if (flags and 1 == 0) {
                    continue
                }
                writeShort(stream, methodIndex - currentMethodIndex)
                writeShort(stream, 0) // no inline caches
                currentMethodIndex = methodIndex
            }
        }

        /**
         * Blocks until Task is complete. Must not be called on the main application
         * thread.
         */
        @JvmStatic
        fun awaitTaskResult(taskSource: TaskCompletionSource<Void>?): Any? {
            // A call from the main thread, or from a looper thread with the reserved handler name,
            // is reported and returns null instead of blocking.
            if (Looper.getMainLooper() === Looper.myLooper()) {
                Checks.fail("Must not be called on the main application thread")
                return null
            }
            val looper = Looper.myLooper()
            if (looper != null && looper.thread.name == "GoogleApiHandler") {
                Checks.fail("Must not be called on GoogleApiHandler thread.")
                return null
            }
            Equality.checkNotNull(taskSource, "Task must not be null")
            // A task that is already complete is answered at once, without registering listeners.
            if (taskSource!!.isComplete) return getTaskResult(taskSource)
            val latchListener = LatchListener(16)
            val directExecutor = TaskExecutorHolder.DIRECT
            // The same latch listener is registered for completion, failure and cancellation on a
            // direct executor. flushIfComplete after each registration delivers to listeners added
            // after the task finished, so a completion racing registration still releases the
            // latch. The wait has no timeout.
            taskSource.addOnCompleteListener(directExecutor, latchListener)
            val listeners = taskSource.listeners
            listeners.add(ListenerEntry(directExecutor, latchListener as FailureListener))
            taskSource.flushIfComplete()
            listeners.add(ListenerEntry(directExecutor, latchListener as CancelListener))
            taskSource.flushIfComplete()
            (latchListener.latch as CountDownLatch).await()
            return getTaskResult(taskSource)
        }

        @Throws(IOException::class)
        @JvmStatic
        fun writeUnsigned(stream: ByteArrayOutputStream, value: Long, length: Int) {
            // Writes the low length bytes of value, least significant first, and drops any higher
            // bytes. 0x1234 with length 2 gives 0x34, 0x12, and 300 with length 1 gives the single
            // byte 44.
            val array = ByteArray(length)
            for (i in 0 until length) {
                array[i] = (value shr (i * 8) and 0xFF).toByte()
            }
            stream.write(array)
        }

        /**
         * Blocks until Task is complete or timeout passes. Must not be called on
         * the main application thread. Throws TimeoutException if the Task
         * does not complete within timeout.
         */
        @Throws(ExecutionException::class, InterruptedException::class, TimeoutException::class)
        @JvmStatic
        fun awaitTaskResultWithTimeout(task: TaskCompletionSource<Void>?, timeoutSeconds: Long): Any? {
            // Runs the same thread checks and listener registration as awaitTaskResult; only the
            // wait differs.
            if (Looper.getMainLooper() === Looper.myLooper()) {
                Checks.fail("Must not be called on the main application thread")
                return null
            }

            val looper = Looper.myLooper()
            if (looper != null && looper.thread.name == "GoogleApiHandler") {
                Checks.fail("Must not be called on GoogleApiHandler thread.")
                return null
            }

            Equality.checkNotNull(task, "Task must not be null")
            val unit = TimeUnit.SECONDS
            Equality.checkNotNull(unit, "TimeUnit must not be null")
            // A task that is already complete skips the wait and returns at once.
            if (task!!.isComplete) return getTaskResult(task)

            val latchListener = LatchListener(16)
            val directExecutor = TaskExecutorHolder.DIRECT
            task.addOnCompleteListener(directExecutor, latchListener)
            val listeners = task.listeners
            listeners.add(ListenerEntry(directExecutor, latchListener as FailureListener))
            task.flushIfComplete()
            listeners.add(ListenerEntry(directExecutor, latchListener as CancelListener))
            task.flushIfComplete()
            // The timeout is counted in seconds. If the latch isn't released in time,
            // TimeoutException is thrown.
            if (!(latchListener.latch as CountDownLatch).await(timeoutSeconds, unit)) {
                throw TimeoutException("Timed out waiting for Task")
            }

            return getTaskResult(task)
        }

        @Throws(IOException::class)
        @JvmStatic
        fun writeShort(stream: ByteArrayOutputStream, value: Int) {
            // Keeps only 16 bits, so a negative delta is written wrapped: -1 becomes 0xFF, 0xFF.
            writeUnsigned(stream, value.toLong(), 2)
        }

        @JvmStatic
        fun binarySearch(array: IntArray, size: Int, value: Int): Int {
            // Searches the first size elements, which must be sorted ascending. It returns the
            // index of a match, or -(insertion point + 1): searching for 5 in [2, 4, 6] ends with
            // low at 2 and returns -3. With duplicates, any matching index may be returned.
            var low = 0
            var high = size - 1
            while (low <= high) {
                // The unsigned shift halves the sum correctly even when low + high exceeds
                // Int.MAX_VALUE.
                val mid = (low + high) ushr 1
                val midV = array[mid]
                if (midV < value)
                    low = mid + 1
                else if (midV > value)
                    high = mid - 1
                else
                    return mid // key found
            }
            return -(low + 1)  // key not found.
        }

        /**
         * Should only be called on task where [Task.isComplete] returns
         * `true`
         */
        @Throws(ExecutionException::class)
        @JvmStatic
        fun getTaskResult(task: TaskCompletionSource<Void>?): Any? {
            // A successful task returns its result and a canceled one throws
            // CancellationException. Any other outcome throws ExecutionException wrapping the
            // task's exception. The !! throws for a null task.
            return if (task!!.isSuccessful) task.result else {
                if (task.canceled) throw CancellationException("Task is already canceled")
                throw ExecutionException(task.exception)
            }
        }

        @JvmStatic
        fun submitTask(executor: Executor?, callable: Callable<Void>): TaskCompletionSource<Void?> {
            // The callable is wrapped in a CallableRunnable and passed to execute, and the source
            // is returned right after that call.
            Equality.checkNotNull(executor, "Executor must not be null")
            val taskCompletionSource = TaskCompletionSource<Void?>()
            executor!!.execute(CallableRunnable(taskCompletionSource, callable))
            return taskCompletionSource
        }

        @JvmStatic
        fun closeResource(closeable: AutoCloseable?, exc: Throwable?) {
            // A null closeable is ignored.
            if (closeable != null) {
                // With a pending exception, a failure while closing is attached to exc as
                // suppressed rather than thrown, so the original exception stays the one the
                // caller sees.
                if (exc != null) {
                    try {
                        CommonHelpers.close(closeable)
                    } catch (nextExc: Throwable) {
                        ProfileConstants.addSuppressed(exc, nextExc)
                    }
                    return
                }
                // Without a pending exception, close() runs directly and any failure it throws
                // propagates.
                if (closeable is AutoCloseable) {
                    closeable.close()
                } else if (closeable is ExecutorService) {
                    if (closeable !== ForkJoinPool.commonPool()) {
                        var isTerminated = closeable.isTerminated
                        if (!isTerminated) {
                            closeable.shutdown() // Initiate orderly shutdown
                            var interrupted = false
                            while (!isTerminated) {
                                try {
                                    isTerminated = closeable.awaitTermination(1L, TimeUnit.DAYS)
                                } catch (e: InterruptedException) {
                                    if (!interrupted) {
                                        closeable.shutdownNow() // Cancel currently executing tasks
                                        interrupted = true
                                    }
                                }
                            }
                            if (interrupted) Thread.currentThread().interrupt()
                        }
                    }
                } else if (closeable is TypedArray) {
                    closeable.recycle()
                } else if (closeable is MediaMetadataRetriever) {
                    closeable.release()
                } else {
                    if (closeable !is MediaDrm) {
                        throw IllegalArgumentException()
                    }
                    closeable.release()
                }
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun deflate(bytes: ByteArray): ByteArray {
            // Level 1 favours speed over compression ratio.
            val deflater = Deflater(Deflater.BEST_SPEED)
            val byteArrayOutputStream = ByteArrayOutputStream()
            try {
                // use closes the DeflaterOutputStream, which finishes the compressed data before
                // toByteArray reads it. end() then frees the deflater's native memory, even if
                // writing throws.
                DeflaterOutputStream(byteArrayOutputStream, deflater).use { deflaterOutputStream -> deflaterOutputStream.write(bytes) }
            } finally {
                deflater.end()
            }
            return byteArrayOutputStream.toByteArray()
        }

        @Throws(IOException::class)
        @JvmStatic
        fun buildProfileBytes(profileData: Array<DexProfileData>, type: ByteArray?): ByteArray {
            // Calculate the entire profile size as follows:
            // 2 + 2 + 4 + 4 + 4
            // + DexFile.Descriptor.len()
            // + DexFile.ClassIndices.size * 2
            // + DexFile.HotMethodRegionSize
            // + ((DexFile.NumMethodIds * 2 + 7) & ~7) / 8
            var numBytesPreCompression = 0
            // Sums each dex's expected size before writing: 16 fixed header bytes, the UTF-8 key,
            // 2 bytes per class, hotMethodRegionSize and the bitmap. A dex with an 11-byte key, 2
            // classes, one hot method (region 4) and 5 method ids totals 16 + 11 + 4 + 4 + 2 = 37
            // bytes.
            for (dexFileData in profileData) {
                val descriptor = profileKey(dexFileData.apkName, dexFileData.dexName, type)
                numBytesPreCompression += 2 // descriptor size
                numBytesPreCompression += 2 // number of classes
                numBytesPreCompression += 4 // hot method region size
                numBytesPreCompression += 4 // dex checksum
                numBytesPreCompression += 4 // number of method ids
                numBytesPreCompression += descriptor.toByteArray(StandardCharsets.UTF_8).size // DexFile.Descriptor.len()
                numBytesPreCompression += dexFileData.classSetSize * 2 // DexFile.ClassIndices
                numBytesPreCompression += dexFileData.hotMethodRegionSize // hot method region
                val bitmapSize = (dexFileData.numMethodIds * 2 + 7) and 7.inv()
                numBytesPreCompression += bitmapSize / 8 // DexFile.MethodFlags
            }
            val stream = ByteArrayOutputStream(numBytesPreCompression)
            // INTERLEAVED_FORMAT writes each dex's header right before its body. Every other type
            // writes all headers first and then all bodies in the same order, which is the layout
            // parseProfileLines reads.
            if (type.contentEquals(ProfileConstants.INTERLEAVED_FORMAT)) {
                for (dexFileData in profileData) {
                    // write the header
                    val descriptor = profileKey(dexFileData.apkName, dexFileData.dexName, type)
                    writeProfileItemHeader(stream, dexFileData, descriptor)
                    writeMethodIndices(stream, dexFileData)

                    // write the class indices
                    var prev = 0
                    for (currentClassIndex in dexFileData.classes) {
                        writeShort(stream, currentClassIndex - prev)
                        prev = currentClassIndex
                    }

                    // write method flags
                    writeFlagsBitmap(stream, dexFileData)
                }
            } else {
                for (dexFileData in profileData) {
                    // write the header
                    val descriptor = profileKey(dexFileData.apkName, dexFileData.dexName, type)
                    writeProfileItemHeader(stream, dexFileData, descriptor)
                }
                for (dexFileData in profileData) {
                    // write the method indices
                    writeMethodIndices(stream, dexFileData)

                    // write the class indices
                    var prev = 0
                    for (currentClassIndex in dexFileData.classes) {
                        writeShort(stream, currentClassIndex - prev)
                        prev = currentClassIndex
                    }

                    // write method flags
                    writeFlagsBitmap(stream, dexFileData)
                }
            }
            // Fails when a dex's declared counts disagree with its contents, such as classSetSize
            // not matching classes, or hotMethodRegionSize not being 4 bytes per hot method.
            check(stream.size() == numBytesPreCompression) {
                "The bytes saved do not match expectation. actual=" + stream.size() + " expected=" + numBytesPreCompression
            }
            return stream.toByteArray()
        }

        @JvmStatic
        fun dispatchUnhandledKey(v: View, event: KeyEvent): Boolean {
            // On P and later nothing happens and false is returned. Below P, per-view state lives
            // in a view tag and is created on first use.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                var state = v.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyManager?
                var receiver: Reference<*>? = null
                if (state == null) {
                    state = UnhandledKeyManager()
                    state.trackedViews = null
                    state.capturedKeys = null
                    state.lastEvent = null
                    v.setTag(R.id.tag_unhandled_key_event_manager, state)
                }

                val lastEvent = state.lastEvent
                // Each event object is handled only once: a repeat finds lastEvent already
                // pointing to it and falls through to false. The weak reference keeps this state
                // from holding the event alive.
                if (lastEvent == null || lastEvent.get() !== event) {
                    // This is a new event; remember it.
                    state.lastEvent = WeakReference(event)
                    if (state.capturedKeys == null) {
                        state.capturedKeys = SparseArray()
                    }
                    val sparseArray = state.capturedKeys as SparseArray<*>
                    // On key up, a receiver captured for this key code is taken and its entry
                    // removed. Otherwise, or if none was captured, the entry is only looked up.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val index = sparseArray.indexOfKey(event.keyCode)
                        if (index >= 0) {
                            receiver = sparseArray.valueAt(index) as WeakReference<*>?
                            sparseArray.removeAt(index)
                        }
                    }
                    // A found receiver gives true, unless the referenced view is attached and has
                    // a non-empty listener list. In that case Checks.abort runs and false is
                    // returned.
                    if (receiver == null) receiver = sparseArray.get(event.keyCode) as WeakReference<*>?
                    if (receiver != null) {
                        val rawReceiver = receiver.get() as View?
                        if (rawReceiver != null && rawReceiver.isAttachedToWindow) {
                            val curReceivers = rawReceiver.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (curReceivers != null) {
                                val lastIndex = curReceivers.size - 1
                                if (lastIndex >= 0) {
                                    Checks.abort()
                                    return false
                                }
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Return whether `method`'s return type matches the type held by `returnTypeHolder`.
         * @param method The method being checked
         * @param returnTypeHolder The holder of the expected return type.
         * @return `true` if the return types match, and `false` if they don't
         */
        @JvmStatic
        fun returnTypeMatches(method: Method, returnTypeHolder: kotlin.reflect.KClass<*>?): Boolean {
            // Requires an exact class match, so a subclass return type doesn't match. A null
            // holder throws at the !!.
            return method.returnType == returnTypeHolder!!.java
        }

        @JvmStatic
        fun objectsEqual(obj1: Any?, obj2: Any?): Boolean {
            // Null-safe equality: two nulls are equal, and equals is called only on a non-null
            // first argument.
            return (obj1 === obj2) || ((obj1 !== null) && (obj1 == obj2))
        }

        @JvmStatic
        fun failedTask(exception: Exception): TaskCompletionSource<Void?> {
            // Returns a source already failed with exception; nothing runs in the background.
            val taskCompletionSource = TaskCompletionSource<Void?>()
            taskCompletionSource.setException(exception)
            return taskCompletionSource
        }

        @JvmStatic
        fun completedTask(result: Any?): TaskCompletionSource<Any?> {
            // Returns a source already completed with result; nothing runs in the background.
            val taskCompletionSource = TaskCompletionSource<Any?>()
            taskCompletionSource.setResult(result)
            return taskCompletionSource
        }

        @JvmStatic
        fun startProfileUpload(context: Context, config: StoreConfig, callbacks: LeaseGuardFactory) {
            // Builds the same base name as createStoreManager and four file names inside
            // noBackupFilesDir. With base "abc_7" they are large_checkpoint_v1_abc_7.bin, its
            // .bin.bak and .bin.new variants, and large_digests_v1_abc_7.bin.
            val appContext = context.applicationContext
            val fileNames = arrayOfNulls<String>(4)
            val appIdentity = config.appIdentity
            val baseName = appIdentity.key + "_" + config.sourceId
            val preferenceStore = LedgerStore(Objects.requireNonNull(appContext), baseName)
            val checkpointFile = KeystoreKeyProvider(appContext, baseName)
            val noBackupFilesDir = appContext.noBackupFilesDir
            fileNames[0] = CommonHelpers.concat3("large_checkpoint_v1_", baseName, ".bin")
            fileNames[1] = CommonHelpers.concat3("large_checkpoint_v1_", baseName, ".bin.bak")
            fileNames[2] = CommonHelpers.concat3("large_checkpoint_v1_", baseName, ".bin.new")
            fileNames[3] = CommonHelpers.concat3("large_digests_v1_", baseName, ".bin")
            val fileNameList = listOf(*fileNames)
            // createGuard is called here for the state and again below for the deletion;
            // clearCheckpoint validates the second guard.
            val files = callbacks.createGuard(appIdentity)
            val state = CheckpointState()
            state.keyProvider = checkpointFile
            state.directory = noBackupFilesDir
            state.fileNames = fileNameList
            state.guard = files
            // Work is submitted only for SourceSessionManager.SESSION_TAG. Every other scope is rejected with
            // StatusCode.INVALID.
            if (appIdentity.scope == SourceSessionManager.SESSION_TAG) {
                val scopedFiles = callbacks.createGuard(appIdentity)
                // The deletion runs inside the preference store's file lock, so it can't
                // interleave with other work under that lock.
                preferenceStore.withFileLock { clearCheckpoint(scopedFiles, state) }
                return
            }
            Check.failWith(StatusCode.INVALID)
        }

        /**
         * Returns the name of all files in `directory`.
         */
        @JvmStatic
        fun listFileNames(directory: File): Set<String>? {
            // File.list returns null when directory isn't a directory or can't be read. That is
            // reported and null returned.
            val s = directory.list()
            if (s != null) {
                return s.toSet()
            }
            Checks.fail("Required value was null.")
            return null
        }

        @JvmStatic
        fun exceptionFromStatus(status: Status): StatusException {
            // The resolvable exception type is chosen only when its resolution is non-null.
            return if (status.resolution != null) {
                ResolvableStatusException(status)
            } else {
                StatusException(status)
            }
        }

        @JvmStatic
        fun profileKey(apkName: String, relativePath: String, type: ByteArray?): String {
            val baseline = ProfileConstants.PLAIN_FORMAT
            val metadata = ProfileConstants.FLAGGED_FORMAT
            val separator = if (type.contentEquals(baseline) || type.contentEquals(metadata)) ":" else "!"

            // An empty apkName returns the relative path with the other separator swapped for the
            // chosen one. The separator is always one of the two, so this branch always returns.
            if (apkName.isEmpty()) {
                /* Return the relative path. */
                if ("!" == separator) return relativePath.replace(':', '!')
                if (":" == separator) return relativePath.replace('!', ':')
            } else if (relativePath == "classes.dex") {
                return apkName
            }

            // Replace the separator in the relative path
            if (!relativePath.contains("!") && !relativePath.contains(":") && !relativePath.endsWith(".apk")) {
                val sb = StringBuilder(apkName)
                sb.append(if (type.contentEquals(baseline) || type.contentEquals(metadata)) ":" else "!")
                sb.append(relativePath)
                return sb.toString()
            }
            if ("!" == separator) return relativePath.replace(':', '!')
            if (":" == separator) return relativePath.replace('!', ':')
            return relativePath
        }

        @JvmStatic
        fun getElementForKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            // A single element can only answer for its own key, so it returns itself when the keys
            // are equal and null otherwise.
            val equal: Boolean =
                element.key == (key)
            return if (equal) element else null
        }

        @JvmStatic
        fun toSegment(o: Any?): Segment? {
            // Anything other than the sentinel is cast to Segment. The sentinel itself is reported
            // and null returned.
            if (o !== CoroutineHelpers.SENTINEL) return o as Segment
            Checks.fail("Does not contain segment")
            return null
        }

        @JvmStatic
        fun intercepted(continuation: Continuation<*>): Continuation<*> {
            // For a ContinuationImpl, the intercepted form is computed once and cached on it, so
            // the interceptor is asked at most once while the cache holds. Without an interceptor,
            // the continuation itself is cached and returned. Other continuations go through the
            // standard library's intercepted().
            val impl = continuation as? ContinuationImpl
            if (impl != null) {
                val cached = impl.interceptedCache
                if (cached == null) {
                    val interceptor = impl.context.get(ContinuationInterceptor.Key)
                    val result = if (interceptor != null) {
                        InterceptedContinuation(interceptor, impl)
                    } else {
                        impl
                    }
                    impl.interceptedCache = result
                    return result
                }
                return cached
            }
            return continuation.intercepted()
        }

        @JvmStatic
        fun isUndefined(o: Any?) = o === CoroutineHelpers.SENTINEL

        @JvmStatic
        fun isNotUtf8ContinuationByte(b: Byte) =
            b > -65

        @JvmStatic
        fun singletonListOf(o: Any?): List<*> =
            Collections.singletonList(o)

        @JvmStatic
        fun interleave(s1: String, s2: String): String? {
            // s1 must be as long as s2 or one character longer. Characters alternate starting with
            // s1, so "ace" and "bd" give "abcde". Any other length pair is reported and null
            // returned.
            val difference = s1.length - s2.length
            if (difference >= 0 && difference <= 1) {
                val currentLength = s2.length + s1.length
                val result = StringBuilder(currentLength)
                for (index in s1.indices) {
                    result.append(s1[index])
                    // When s1 is the longer string, its last character has no partner and is
                    // appended alone.
                    if (s2.length > index) result.append(s2[index])
                }
                return result.toString()
            }
            Checks.failWith("Invalid input received")
            return null
        }

        @JvmStatic
        fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            val equal: Boolean =
                element.key == (key)
            return if (equal) {
                EmptyCoroutineContext
            } else {
                element
            }
        }
    }
}
