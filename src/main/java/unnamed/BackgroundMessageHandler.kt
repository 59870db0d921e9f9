/*
 * Bundles several unrelated jobs behind four untyped slots, primary, secondary, tertiary and
 * extra, whose meaning depends on which constructor filled them and which methods are called. One
 * layout is a fragment store: a list of added fragments, a map of active state managers and a map
 * of saved bundles. Another is an encrypted lease ledger, where the companion reads and writes an
 * AES-GCM file and the instance methods open sessions, reconcile holders and hand out checked
 * readers. Other layouts serve the Flutter background messaging executor, a spannable text builder
 * and cached permission checks. Every method casts the slots it reads, so calling it on a handler
 * built for another layout fails with ClassCastException.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcel
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec

class BackgroundMessageHandler : MethodCallHandler, ValueSource {
    /**
     * Slot whose type depends on the layout: the added-fragment list, the initialized flag, a
     * LedgerStore, an AppIdentity, or the text that buildSpannable decorates.
     */
    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    @JvmField
    var tertiary: Any? = null

    @JvmField
    var extra: Any? = null

    /**
     * Builds an empty layout chosen by kind. Kind 8 is the fragment store, kind 7 holds the two
     * flags that onMethodCall reads, and any unlisted kind, including 0 from getInstance, only
     * creates a deque in extra.
     */
    constructor(kind: Int) {
        when (kind) {
            7 -> {
                primary = AtomicBoolean(false)
                secondary = AtomicBoolean(false)
            }
            8 -> {
                primary = ArrayList<Any>()
                secondary = HashMap<Any, Any>()
                tertiary = HashMap<Any, Any>()
            }
            // The two DeclaredEventType values are kept as given; only the HashSet is created
            // fresh here.
            10 -> {
                val first = DeclaredEventType(25)
                val second = DeclaredEventType(11)
                primary = HashSet<Any>()
                secondary = first
                tertiary = second
            }
            else -> {
                extra = ArrayDeque<Any>()
            }
        }
    }

    /**
     * Stores the four values without checks; get() uses this form to assemble a handler from its
     * providers.
     */
    constructor(primary: Any?, secondary: Any?, tertiary: Any?, extra: Any?) {
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
        this.extra = extra
    }

    /**
     * The string arguments are crossed over: extraValue goes to extra and primaryValue goes to
     * primary.
     */
    constructor(url: URL?, payload: RequestPayload?, extraValue: String?, primaryValue: String?) {
        this.secondary = url
        this.tertiary = payload
        this.extra = extraValue
        this.primary = primaryValue
    }

    constructor()

    /**
     * Creates a guard for the AppIdentity in primary and validates it at once. Any exception from
     * either step, including an existing StoreFailure, is replaced by OWNER_REQUIRED.
     */
    fun openSession(): LeaseGuard {
        try {
            val session = (tertiary as GuardFactory).createGuard(primary as AppIdentity)
            session.validate()
            return session
        } catch (e: Exception) {
            throw StoreFailure(StatusCode.OWNER_REQUIRED)
        }
    }

    /**
     * Unlike openSession, a StoreFailure thrown by validate or ensureReady passes through
     * unchanged, and only other exceptions become OWNER_REQUIRED.
     */
    fun executeSafely(block: LeaseGuard) {
        try {
            block.validate()
            (extra as ContentAccess).ensureReady()
        } catch (r: Exception) {
            if (r is StoreFailure) {
                throw r
            } else {
                throw StoreFailure(StatusCode.OWNER_REQUIRED)
            }
        }
    }

    /**
     * Runs the transformer under the ledger file lock, wrapped with this handler, and maps any
     * exception other than StoreFailure to STORAGE.
     */
    fun runWithStorage(on: Transformer): Any? {
        try {
            return (primary as LedgerStore).withFileLock(TransformerWrapper(on, 1, this))
        } catch (r: Exception) {
            if (r is StoreFailure) {
                throw r
            } else {
                throw StoreFailure(StatusCode.STORAGE)
            }
        }
    }

    /**
     * Walks every holder name captured at the start and either keeps the holder, pruning its
     * pending leases, or releases it in three ordered writes. First it marks the holder
     * RELEASE_PENDING and drops its leases, then it deletes content if asked, then it removes the
     * holder. For example, holder a is HELD with leases (a, PENDING) and (a, any other status):
     * the pending one is dropped, a stays, and the loop moves on.
     */
    fun reconcileFragments(state: StateHolder) {
        val lockHolder = extra as ContentAccess
        val names = state.current().holders.map { it.name }

        for (resourceId in names) {
            // Re-read on each pass because earlier passes replaced the state; comparing against an
            // old snapshot would use a stale expected value.
            var store = state.current()
            val owners = store.holders
            // single() throws if the name is gone or appears on more than one holder.
            val activePairOwner = owners.single { it.name == resourceId }

            val allocationStates = store.leases
            val settledAllocations = allocationStates.filter { it.name == resourceId && it.state != TransferStatus.PENDING }

            if (settledAllocations.isNotEmpty()) {
                if (activePairOwner.heldState == HeldState.HELD) {
                    val cleanedAllocations = allocationStates.filterNot {
                        it.name == resourceId && it.state == TransferStatus.PENDING
                    }
                    // The replace is skipped when no pending lease matched, so nothing is written
                    // for an unchanged list.
                    if (cleanedAllocations != allocationStates) {
                        state.replace(store, store.copy(leases = cleanedAllocations))
                    }
                    continue
                } else {
                    // A settled lease on a holder that is not HELD is treated as a storage
                    // inconsistency, and reconciliation stops here.
                    Check.failWith(StatusCode.STORAGE)
                    return
                }
            }

            // The RELEASE_PENDING mark is written before any content is deleted, so a run that
            // stops during deletion leaves the holder recorded as being released.
            if (activePairOwner.heldState != HeldState.RELEASE_PENDING) {
                val modifiedOwners = owners.map {
                    if (it.name == resourceId) DeclaredPair(it.name, it.deleteOnRelease, HeldState.RELEASE_PENDING) else it
                }
                val filteredAllocations = allocationStates.filterNot { it.name == resourceId }

                val updated = store.copy(modifiedOwners, filteredAllocations)
                state.replace(store, updated)
                // Reassigned so the final replace uses the state just written as its expected
                // value.
                store = updated
            }

            if (activePairOwner.deleteOnRelease && lockHolder.exists(resourceId)) {
                lockHolder.delete(resourceId)
                // Existence is checked again after delete, because a delete that leaves the
                // content in place must stop the run with CLEANUP_REQUIRED.
                if (lockHolder.exists(resourceId)) {
                    Check.failWith(StatusCode.CLEANUP_REQUIRED)
                    return
                }
            }
            val finalOwners = store.holders.filterNot { it.name == resourceId }
            val finalAllocations = store.leases.filterNot { it.name == resourceId }
            state.replace(store, store.copy(finalOwners, finalAllocations))
        }
    }

    /**
     * A non-empty list in tertiary means queued work, which runs as a RefreshBlock inside a
     * transaction; an empty or null list only reloads with false. Either result is published to
     * the state's results.
     */
    suspend fun refresh() {
        val syncState = extra as SyncState
        val pending = tertiary as List<*>?
        val result: SyncResult = if (pending != null && !pending.isEmpty()) {
            syncState.transactionRunner().run(RefreshBlock(syncState, this, null)) as SyncResult
        } else {
            SyncState.load(syncState, false) as SyncResult
        }
        (extra as SyncState).results.publish(result)
    }

    // Runs refresh() under the lock while the signal is still incomplete, then completes it.
    suspend fun runSuspending() {
        val signal = secondary as CompletionSignal
        // Fast exit without taking the lock once the signal has completed.
        if (JobBase.STATE.get(signal) !is Incomplete) {
            return
        }
        val lock = primary as AsyncLock
        lock.lock()
        try {
            // Checked again under the lock, because another caller may have completed the signal
            // between the first check and lock().
            if (JobBase.STATE.get(secondary as CompletionSignal) is Incomplete) {
                refresh()
                (secondary as CompletionSignal).complete(Unit)
            }
        } finally {
            // Unlocks even if refresh() throws; the signal then stays incomplete, so a later call
            // runs refresh again.
            lock.unlock(null)
        }
    }

    /**
     * Returns null without primary. Per-range attributes come first: type index 0 adds a verbatim
     * TtsSpan, index 1 a LocaleSpan, and other indices add nothing. A non-empty extra then adds a
     * URLSpan over the whole text, and a non-empty tertiary adds a whole-text LocaleSpan. For
     * primary "abc" and extra "x", the URLSpan covers 0 to 3.
     */
    fun buildSpannable(): SpannableString? {
        if (primary == null) return null

        val primaryStr = primary as String
        val s = SpannableString(primaryStr)
        val secondaryList = secondary as List<*>?

        if (secondaryList != null) {
            for (token in secondaryList) {
                val span = token as StringAttribute
                when (CommonHelpers.typeIndex(span.type)) {
                    0 -> {
                        val ttsSpan = TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build()
                        s.setSpan(ttsSpan, span.start, span.end, 0)
                    }
                    1 -> {
                        val languageTag = (span as LocaleStringAttribute).localeTag
                        val locale = Locale.forLanguageTag(languageTag)
                        s.setSpan(LocaleSpan(locale), span.start, span.end, 0)
                    }
                }
            }
        }

        val extraString = extra as String?
        if (extraString != null && extraString.isNotEmpty()) {
            s.setSpan(URLSpan(extra as String), 0, (primary as String).length, 0)
        }

        val tertiaryString = tertiary as String?
        if (tertiaryString != null && tertiaryString.isNotEmpty()) {
            val language = tertiary as String
            s.setSpan(LocaleSpan(Locale.forLanguageTag(language)), 0, (primary as String).length, 0)
        }

        return s
    }

    /**
     * An empty list returns the shared immutable empty list without locking; otherwise the caller
     * gets a copy taken under the list's lock, so later adds do not show in it.
     */
    fun getAddedFragments(): List<Any> {
        val fragments = primary as ArrayList<Any>
        if (fragments.isEmpty()) {
            return Collections.emptyList()
        } else {
            synchronized(primary as ArrayList<Any>) {
                return ArrayList(primary as ArrayList<Any>)
            }
        }
    }

    /**
     * Requires the config to name this handler's AppIdentity. It then obtains a lease through the
     * storage handler in secondary and opens the lease's content. The reader is returned only if
     * the opened source matches the lease info and the handle seeks correctly. Every failure
     * closes the reader. SOURCE_CHANGED and UNSUPPORTED both reach the caller as SOURCE_CHANGED
     * through rejectSourceChanged; other StoreFailures are rethrown, and anything else becomes
     * UNAVAILABLE.
     */
    fun acquireLease(config: StoreConfig): RandomAccessReader {
        SharedUtils.requireTrue(config.appIdentity == primary as AppIdentity)
        val session = openSession()

        val lease = (secondary as BackgroundMessageHandler).runWithStorage(ConflictResolver(this, session, config, 1)) as TransferItem
        val lockHolder = extra as ContentAccess
        val leaseName = lease.name

        val info = lease.info
        val handle = lockHolder.open(leaseName)
        val reader = RandomAccessReader(config, lease, AtomicBoolean(false), this, session, handle, Any())

        try {
            if (reader.openSource() != info) {
                throw StoreFailure(StatusCode.SOURCE_CHANGED)
            } else {
                // Probe that the handle can seek to the middle, the end and the start.
                val ls = arrayOfNulls<Long>(3)

                // For a size of 10 the probes are 5, 10 and 0; a seek that returns any other
                // position means UNSUPPORTED.
                val length = info.size
                ls[0] = length / 2L
                ls[1] = length
                ls[2] = 0L

                for (number in ListUtils.listOf(*ls)) {
                    if (handle.seek(number as Long) != number) {
                        throw StoreFailure(StatusCode.UNSUPPORTED)
                    }
                }

                // The reader is registered only after every probe passed; ensureUnchanged runs
                // after registration.
                ReadRegistry.active += reader
                reader.ensureUnchanged()
                return reader
            }
        } catch (error: Exception) {
            reader.close()

            if (error is StoreFailure && ArrayHelpers.toList(arrayOf(StatusCode.SOURCE_CHANGED, StatusCode.UNSUPPORTED)).contains(error.status)) {
                rejectSourceChanged(config)
                throw NullPointerException()
            } else if (error is StoreFailure) {
                throw error
            } else {
                throw StoreFailure(StatusCode.UNAVAILABLE)
            }
        }
    }

    /**
     * Marks the source as modified, releases it, clears its registered reads and records the
     * change in the ledger. It ends by throwing SOURCE_CHANGED, unless the storage write fails
     * first with its own StoreFailure.
     */
    fun rejectSourceChanged(config: StoreConfig) {
        val name = config.sourceId
        SourceRegistry.modified += name
        SourceRegistry.release(name)
        ReadRegistry.clear(name)

        (secondary as BackgroundMessageHandler).runWithStorage(MarkChangedTransformer(4, config))
        throw StoreFailure(StatusCode.SOURCE_CHANGED)
    }

    /**
     * Needs a non-null extra, otherwise it only logs. The optional latch is wrapped as the result
     * callback for the Dart call. The notification extra holds a marshalled RemoteMessage, which
     * is rebuilt, converted to a map and sent together with the stored user callback handle. That
     * handle reads as 0 if none was saved.
     */
    fun handleBackgroundMessage(intent: Intent, latch: CountDownLatch?) {
        if (extra == null) {
            Log.i("FLTFireBGExecutor", "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.")
            return
        }

        val latchHolder = if (latch != null) CountDownLatchHolder(latch) else null
        val notification = intent.getByteArrayExtra("notification")

        if (notification != null) {
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(notification, 0, notification.size)
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // before createFromParcel.
                parcel.setDataPosition(0)
                val message = MessagingUtils.toMessageMap(
                    RemoteMessagePayload.CREATOR.createFromParcel(parcel)
                )

                val channel = tertiary as MethodChannel
                val arguments = HashMap<String, Any?>(0)
                arguments.put(
                    "userCallbackHandle",
                    SharedUtils.appContext!!.getSharedPreferences("io.flutter.firebase.messaging.callback", Context.MODE_PRIVATE).getLong("user_callback_handle", 0L)
                )
                arguments.put("message", message)
                channel.invokeMethod("MessagingBackground#onMessage", arguments, latchHolder)
            } finally {
                // Recycled in finally so the pooled Parcel is returned even if conversion or
                // invokeMethod throws.
                parcel.recycle()
            }
        } else {
            Log.e("FLTFireBGExecutor", "RemoteMessage byte array not found in Intent.")
        }
    }

    /**
     * Only MessagingBackground#initialized is handled. It sets the flag in primary, replays every
     * queued intent and empties the queue while holding its lock, then answers true. Any other
     * method gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: ResultCallback) {
        when (call.method) {
            "MessagingBackground#initialized" -> {
                (primary as AtomicBoolean).set(true)
                FlutterFirebaseMessagingBackgroundService.messagingQueue.apply {
                    Log.i("FLTFireMsgService", "FlutterFirebaseMessagingBackgroundService started!")
                    synchronized(this) {
                        for (intent in this as List<Intent>) {
                            // Queued intents go through the service's shared executor with no
                            // latch, so nothing waits for their Dart handling.
                            FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.handleBackgroundMessage(intent, null)
                        }
                        this.clear()
                    }
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Asks each of the four providers for its value on every call and builds a new handler from
     * them, so two calls give two separate handlers.
     */
    override fun get(): Any {
        val executor = (primary as ValueSource).get() as Executor
        val firstScheduler = (secondary as ValueSource).get() as Scheduler
        val bridge = (tertiary as ValueSource).get() as MethodChannel
        val secondScheduler = (extra as ValueSource).get() as Scheduler

        return BackgroundMessageHandler(executor, firstScheduler, bridge, secondScheduler)
    }

    companion object {
        @JvmField
        var instance: BackgroundMessageHandler? = null

        // Layout: 4-byte header, 12-byte GCM nonce, then the ciphertext.
        @JvmStatic
        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableKeyException::class,
            CertificateException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * Checks that the key store is unlocked before reading and again after decoding. A missing
         * file is accepted only when no key alias exists and yields an empty table. Otherwise the
         * length must be between 32 and 1048576 bytes: 32 is the 4-byte header, the 12-byte nonce
         * and the 16-byte GCM tag, so the minimum file holds an empty plaintext. The header must
         * also equal HEADER_MAGIC.
         */
        fun decryptPayload(ledger: BackgroundMessageHandler): LeaseTable {
            val keyProvider = ledger.secondary as KeystoreKeyProvider

            keyProvider.enforceUnlocked()

            val bytes = (ledger.primary as LedgerStore).readFile()

            return if (bytes == null) {
                SharedUtils.requireTrue(!keyProvider.hasAlias())
                LeaseTable()
            } else {
                val length = bytes.size

                SharedUtils.requireTrue(
                    32 <= length && length < 1048577 &&
                            Arrays.equals(ArrayHelpers.copyRange(bytes, 0, 4), BackgroundMessageHandler.HEADER_MAGIC)
                )

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, keyProvider.getOrCreateKey(false), GCMParameterSpec(128, ArrayHelpers.copyRange(bytes, 4, 16)))
                // The bytes in extra are authenticated as AAD, so decryption fails with an
                // AEADBadTagException if they differ from those given to seal when the file was
                // written.
                cipher.updateAAD(ledger.extra as ByteArray)

                // Decrypts from offset 16, past the header and nonce; doFinal also verifies the
                // tag.
                val plain = cipher.doFinal(bytes, 16, bytes.size - 16)

                try {
                    val v = (ledger.tertiary as TableSerializer).decode(plain)
                    keyProvider.enforceUnlocked()
                    v
                } finally {
                    // The plaintext is zeroed even when decode throws.
                    Arrays.fill(plain, 0, plain.size, 0.toByte())
                }
            }
        }

        /** Encrypts the table under the ledger key (made on first use) and writes HEADER_MAGIC, nonce and ciphertext. */
        @JvmStatic
        fun encryptPayload(ledger: BackgroundMessageHandler, table: LeaseTable) {
            val keyProvider = ledger.secondary as KeystoreKeyProvider
            val plain = (ledger.tertiary as TableSerializer).encode(table)
            try {
                (ledger.primary as LedgerStore).writeAtomically(ArrayHelpers.concat(HEADER_MAGIC, keyProvider.seal(ledger.extra as ByteArray, plain)))
            } finally {
                // Zeroes the serialized plaintext even if sealing or the write throws.
                Arrays.fill(plain, 0.toByte())
            }
        }

        /**
         * Synchronized so concurrent first calls create only one handler, built with kind 0, which
         * only fills extra.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): BackgroundMessageHandler {
            return instance ?: BackgroundMessageHandler(0).also { instance = it }
        }

        /**
         * Written in front of each encrypted file and compared against its first 4 bytes when
         * reading.
         */
        @JvmField
        val HEADER_MAGIC = byteArrayOf(72.toByte(), 83.toByte(), 65.toByte(), 3.toByte())
    }

    /**
     * Includes a null for every slot that makeInactive cleared, because the keys stay in the map.
     */
    fun getActiveFragments(): ArrayList<Fragment?> {
        val activeFragments = ArrayList<Fragment?>()
        for (state in (secondary as HashMap<String, FragmentStateManager?>).values) activeFragments.add(state?.mFragment)
        return activeFragments
    }

    /**
     * Same walk as getActiveFragments but skips cleared slots.
     */
    fun getActiveFragmentStates(): ArrayList<FragmentStateManager> {
        val activeFragments = ArrayList<FragmentStateManager>()
        for (state in (secondary as HashMap<String, FragmentStateManager?>).values) if (state != null) activeFragments.add(state)
        return activeFragments
    }

    /**
     * A fragment already in the list goes to failWith instead of being added twice; the contains
     * check itself runs outside the lock.
     */
    fun addFragment(fragment: Fragment) {
        if (!(primary as ArrayList<Any>).contains(fragment)) {
            synchronized(primary as ArrayList<Any>) { (primary as ArrayList<Any>).add(fragment) }
            fragment.mAdded = true
            return
        }
        Checks.failWith(fragment, "Fragment already added: ")
    }

    fun makeActive(stateManager: FragmentStateManager) {
        val fragment = stateManager.mFragment
        val active = secondary as HashMap<String, FragmentStateManager?>
        // An existing non-null entry for the same mWho is kept and the new manager is ignored.
        if (active[fragment.mWho] != null) return
        active[fragment.mWho] = stateManager
        if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) Log.v("FragmentManager", "Added fragment to active set $fragment")
    }

    /**
     * Retained fragments are always removed from the host. The active entry is nulled, not
     * removed, and only if it still maps to this same manager; the log line needs a non-null
     * previous value.
     */
    fun makeInactive(stateManager: FragmentStateManager) {
        val active = secondary as HashMap<String, FragmentStateManager?>
        val fragment = stateManager.mFragment
        if (fragment.mRetainInstance) (extra as FragmentManagerHost).removeRetainedFragment(fragment)
        if (active[fragment.mWho] == stateManager && active.put(fragment.mWho, null) != null &&
            FragmentManager.isLoggingEnabled(Log.VERBOSE)
        ) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    fun findFragmentByWho(who: String): Fragment? {
        val stateManager = (secondary as HashMap<String, FragmentStateManager?>)[who]
        if (stateManager != null) {
            return stateManager.mFragment
        }
        return null
    }

    /**
     * Searches depth first: each active fragment matches on mWho, otherwise its child manager's
     * store is searched, and the first hit wins.
     */
    fun findFragmentRecursive(who: String): Fragment? {
        for (stateManager in (secondary as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                val f = stateManager.mFragment
                val foundFragment = if (who != f.mWho) f.mChildFragmentManager.mFragmentStore.findFragmentRecursive(who) else f
                if (foundFragment != null) return foundFragment
            }
        }
        return null
    }

    /**
     * A non-null bundle is stored and the previous one returned; a null bundle removes the entry
     * and returns what was removed.
     */
    fun saveSavedState(s: String, bundle: Bundle?): Bundle? {
        val savedStates = tertiary as HashMap<String, Bundle>
        if (bundle != null) return savedStates.put(s, bundle)
        return savedStates.remove(s)
    }

    fun logFormatted(s: String, vararg os: Any?) {
        // Locale.US keeps number formatting independent of the device locale; the message goes out
        // only when extra is non-null.
        val message = java.lang.String.format(java.util.Locale.US, s, *os)
        if (extra != null) FlutterJNI.logMessage(message)
    }

    fun getNativeLibraryFile(context: Context): File {
        // mapLibraryName turns "flutter" into the platform file name, such as libflutter.so on
        // Android, which is looked up in the app-private directory that getDir creates if missing.
        val s = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), s)
    }

    fun hasNetworkStatePermission(context: Context): Boolean {
        // The check runs once and its result is cached in tertiary; each later call reuses it and
        // logs again at debug level while it is false.
        if (tertiary == null) tertiary = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
        if (!(tertiary as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
        }
        return tertiary as Boolean
    }

    fun hasWakeLockPermission(context: Context): Boolean {
        // Same caching as the network check, stored in secondary, so both need those slots to
        // start out null.
        if (secondary == null) secondary = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED
        if (!(secondary as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
        }
        return secondary as Boolean
    }
}
