/*
 * Connects a Flutter method channel to a document-pick and fingerprint workflow whose state is
 * held in static fields shared by every instance. onMethodCall checks each call's exact argument
 * keys and its 64-character lease, resolves the session from Pools.sharedPool, then sends the call
 * to cancelPick, startPick, handleFingerprint or an AsyncQueryTask on pickExecutor. pickInProgress
 * is claimed by compareAndSet before any task is queued, so while it is set further requests are
 * refused, and a failed execute releases what was claimed before rethrowing. onActivityResult
 * turns a matching picker result into pendingPick, which a later inspect or remove call claims
 * within five minutes. Activity pause, stop and detach deauthenticate the shared pool, and resume
 * sets it authenticated again.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class SourcePicker implements FlutterPlugin, MethodCallHandler, ActivityBindingAware, ActivityResultHandler, Application.ActivityLifecycleCallbacks
{
    /**
     * Lease id that fingerprintSessions was built for; a call under a different lease replaces
     * both.
     */
    public static String lastLeaseId;
    public static SourcePicker activePicker;
    /**
     * Accepted picker result waiting to be consumed: session, reduced intent, elapsedRealtime
     * deadline and request code.
     */
    public static AlarmEntry pendingPick;
    /**
     * One thread and a queue of one, so at most one task runs and one waits; with the default
     * abort policy a further execute throws, and the callers catch that and roll back.
     */
    public static final ThreadPoolExecutor pickExecutor;
    public static final AtomicBoolean pickInProgress;
    /**
     * While true, picks, fingerprint calls and inspect or remove are refused; TaskDispatcher kind
     * 1 resets it after cancelling.
     */
    public static final AtomicBoolean pickBlocked;
    /**
     * Signal of the task in flight; callers clear it only by compareAndSet against their own
     * signal, so a newer signal is never removed.
     */
    public static final AtomicReference cancellationSignals;
    public static final ThreadPoolExecutor fingerprintExecutor;
    /**
     * Registered fingerprint operation; while non-null, the non-fingerprint calls other than
     * cancelPick are refused.
     */
    public static final AtomicReference fingerprintOperation;
    /**
     * Operation ids seen and cancelled under lastLeaseId; handleFingerprint caps the seen set at
     * 128.
     */
    public static OperationIdSets fingerprintSessions;
    /**
     * Starts at 1000 and startPick refuses once it reaches 4000, so request codes run from 1001 to
     * 4000 per process.
     */
    public static final AtomicInteger requestCounter;
    /**
     * onActivityResult handles a result only while this is true.
     */
    public boolean awaitingResult;
    public Context context;
    public boolean initialized;
    public final Handler mainHandler;
    public ActivityPluginBinding activityHolder;
    public MethodChannel sourceStore;
    /**
     * Session the current pick was launched for, compared on return to detect a changed pool.
     */
    public SourceSession pendingLease;
    public int requestCode;
    
    @Override
    public final boolean onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Returning false leaves the result to other listeners when this instance did not launch
        // the pick, the code differs or nothing is awaited.
        if (SourcePicker.activePicker != this || requestCode != this.requestCode || !this.awaitingResult) {
            return false;
        }
        // Pick state is cleared before the result is examined, so every outcome past this point
        // ends the pick.
        this.awaitingResult = false;
        SourcePicker.activePicker = null;
        final SourceSession pendingLease = this.pendingLease;
        this.pendingLease = null;
        // Any result but RESULT_OK is reported as handled but discarded.
        if (resultCode != Activity.RESULT_OK || pendingLease == null) {
            return true;
        }
        final SourceSessionManager sharedPool = Pools.sharedPool;
        final boolean sameSession;
        // Key and counter are read together under the pool lock so they form one consistent pair.
        synchronized (sharedPool) {
            // If the pool has moved to another key or counter since launch, the result is dropped
            // but still reported as handled.
            sameSession = ObjectEquality.areEqual(sharedPool.lastKey, pendingLease.key) && sharedPool.counter == pendingLease.counter;
        }
        if (!sameSession) {
            return true;
        }
        String scheme = null;
        if (intent != null) {
            final Uri data = intent.getData();
            if (data != null) {
                scheme = data.getScheme();
            }
        }
        // A null intent leaves scheme null, so the short-circuit keeps getData off a null intent;
        // content URIs longer than 8192 characters are ignored.
        if (ObjectEquality.areEqual(scheme, "content") && String.valueOf(intent.getData()).length() <= 8192) {
            final ClipData clipData = intent.getClipData();
            // a single item with read and persistable permission grants
            if ((clipData != null ? clipData.getItemCount() : 0) <= 1 && (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0x0 && (intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0x0) {
                // 300000 ms is five minutes.
                final long expiryMillis = 300000L;
                // The stored intent keeps only the URI and the read and persistable grant bits,
                // 0x41 being 0x1 | 0x40; the deadline is elapsedRealtime plus five minutes.
                SourcePicker.pendingPick = new AlarmEntry(pendingLease, Objects.requireNonNull(new Intent().setData(intent.getData()).setFlags(intent.getFlags() & 0x41)), SystemClock.elapsedRealtime() + expiryMillis, this.requestCode);
                // An expiry runnable with this request code runs on the main looper after the same
                // delay.
                this.mainHandler.postDelayed(new PendingPickExpiry(this.requestCode), expiryMillis);
                return true;
            }
        }
        // Results that fail the scheme, length, item-count or flag checks are consumed without
        // storing anything.
        return true;
    }
    
    @Override
    public final void onReattachedToActivity(final ActivityPluginBinding holder) {
        // getClass serves as a null check, throwing on a null holder.
        holder.getClass();
        this.onAttachedToActivity(holder);
    }
    
    @Override
    public final void onAttachedToEngine(final FlutterPluginBinding binding) {
        binding.getClass();
        // firstArg is used as the application context and secondArg as the channel messenger.
        final Context applicationContext = (Context)binding.firstArg;
        applicationContext.getClass();
        this.context = applicationContext;
        this.initialized = true;
        // Each engine attach installs a new factory in Pools.
        Pools.factory = new PoolImpl(3);
        (this.sourceStore = new MethodChannel((BinaryMessenger)binding.secondArg, "com.halabtech.htufiles/authenticated_source_v1")).setHandler(this);
    }
    
    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // Leaving the activity ends authentication and abandons any in-flight pick, including the
        // static pendingPick.
        Pools.sharedPool.deauthenticate();
        final ActivityPluginBinding activityHolder = this.activityHolder;
        if (activityHolder != null) {
            final Activity activity = (Activity)activityHolder.activity;
            if (activity != null) {
                final Application application = activity.getApplication();
                if (application != null) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }
        }
        final ActivityPluginBinding activityHolder2 = this.activityHolder;
        if (activityHolder2 != null) {
            ((HashSet)activityHolder2.resultListeners).remove(this);
        }
        this.activityHolder = null;
        // activePicker is static, so it is cleared only when it points at this instance.
        if (SourcePicker.activePicker == this) {
            SourcePicker.activePicker = null;
        }
        this.awaitingResult = false;
        this.pendingLease = null;
        SourcePicker.pendingPick = null;
    }
    
    @Override
    public final void onDetachedFromEngine(final FlutterPluginBinding binding) {
        binding.getClass();
        // Clearing initialized first makes onMethodCall reject calls during teardown.
        this.initialized = false;
        // onDetachedFromActivityForConfigChanges() runs before the channel handler is cleared.
        this.onDetachedFromActivityForConfigChanges();
        final MethodChannel sourceStore = this.sourceStore;
        if (sourceStore != null) {
            sourceStore.setHandler(null);
        }
        this.sourceStore = null;
    }
    
    @Override
    public final void onAttachedToActivity(final ActivityPluginBinding activityHolder) {
        activityHolder.getClass();
        // Registering as result listener and lifecycle callback is undone in
        // onDetachedFromActivityForConfigChanges.
        this.activityHolder = activityHolder;
        ((HashSet)activityHolder.resultListeners).add(this);
        ((Activity)activityHolder.activity).getApplication().registerActivityLifecycleCallbacks(this);
    }
    
    @Override
    public final void onMethodCall(final MethodCall call, final ResultCallback resultCallback) {
        final AtomicReference cancellationSignals = SourcePicker.cancellationSignals;
        final AtomicBoolean pickInProgress = SourcePicker.pickInProgress;
        call.getClass();
        // Names outside these eight get notImplemented before any state or argument is touched.
        final Set methods = ArrayHelpers.setOf(new String[] { "pick", "inspect", "remove", "cancelPick", "fingerprintStatus", "beginFingerprint", "fingerprintStep", "cancelFingerprint" });
        final String method = call.method;
        if (!methods.contains(method)) {
            resultCallback.notImplemented();
            return;
        }
        try {
            // Every exception thrown in this try becomes the same source_unavailable error reply.
            if (!this.initialized) {
                throw new IllegalStateException("Check failed.");
            }
            final Object arguments = call.arguments;
            arguments.getClass();
            final Map map = (Map)arguments;
            Set expectedKeys;
            // The argument keys must equal this set exactly; for example pick with keys lease and
            // extra fails, and pick, inspect, remove and cancelPick accept only lease.
            switch (method) {
                case "fingerprintStatus":
                    expectedKeys = ArrayHelpers.setOf(new String[] { "lease", "sourceId" });
                    break;
                case "beginFingerprint":
                    expectedKeys = ArrayHelpers.setOf(new String[] { "lease", "sourceId", "operationId", "mode" });
                    break;
                case "cancelFingerprint":
                    expectedKeys = ArrayHelpers.setOf(new String[] { "lease", "sourceId", "operationId" });
                    break;
                case "fingerprintStep":
                    expectedKeys = ArrayHelpers.setOf(new String[] { "lease", "sourceId", "operationId" });
                    break;
                default:
                    expectedKeys = SharedUtils.singletonSet("lease");
                    break;
            }
            if (!ObjectEquality.areEqual(map.keySet(), expectedKeys)) {
                throw new IllegalStateException("Check failed.");
            }
            final Object value = map.get("lease");
            value.getClass();
            final String lease = (String)value;
            // A lease of any length other than 64 is refused before the pool is consulted.
            if (lease.length() != 64) {
                throw new IllegalStateException("Check failed.");
            }
            final SourceSession session = Pools.sharedPool.requireSession(lease);
            // Fingerprint methods are routed before the fingerprintOperation check because they
            // check and manage that slot themselves.
            if (ArrayHelpers.setOf(new String[] { "fingerprintStatus", "beginFingerprint", "fingerprintStep", "cancelFingerprint" }).contains(method)) {
                this.handleFingerprint(method, map, session, resultCallback);
                return;
            }
            if (SourcePicker.fingerprintOperation.get() != null) {
                throw new IllegalStateException("Check failed.");
            }
            // A stored pick is discarded once its deadline has passed or it belongs to another
            // session; stored at 1000 ms it is dropped on a call at 301001 ms.
            final AlarmEntry pendingPick = SourcePicker.pendingPick;
            if (pendingPick != null) {
                final SourceSession target = (SourceSession)pendingPick.target;
                if (pendingPick.time < SystemClock.elapsedRealtime() || !target.key.equals(session.key) || target.counter != session.counter) {
                    SourcePicker.pendingPick = null;
                }
            }
            // The pick is cancelled only when this instance is picking for the same lease id, and
            // the reply is success(null) whether or not anything was cancelled.
            if (method.equals("cancelPick")) {
                if (SourcePicker.activePicker == this) {
                    final SourceSession pendingLease = this.pendingLease;
                    String currentLease;
                    if (pendingLease != null) {
                        currentLease = pendingLease.id;
                    }
                    else {
                        currentLease = null;
                    }
                    if (ObjectEquality.areEqual(currentLease, lease)) {
                        this.awaitingResult = false;
                        SourcePicker.activePicker = null;
                        this.pendingLease = null;
                        CancellationRelay.cancelActive();
                    }
                }
                resultCallback.success(null);
                return;
            }
            if (method.equals("pick")) {
                this.startPick(session, resultCallback);
                return;
            }
            // inspect and remove run only with no active pick, no block, and a successful claim of
            // pickInProgress.
            if (SourcePicker.activePicker != null || SourcePicker.pickBlocked.get() || !pickInProgress.compareAndSet(false, true)) {
                throw new IllegalStateException("Check failed.");
            }
            final CancellationSignal signal = new CancellationSignal();
            cancellationSignals.set(signal);
            // Taking and clearing the static makes a stored pick usable by one call; the task may
            // receive null.
            final AlarmEntry claimedPick = SourcePicker.pendingPick;
            SourcePicker.pendingPick = null;
            final Context context = this.context;
            if (context == null) {
                ObjectEquality.throwUninitialized("context");
                throw null;
            }
            try {
                pickExecutor.execute(new AsyncQueryTask(lease, context, session, signal, call, claimedPick, this, resultCallback));
                return;
            }
            catch (final Exception e) {
                // release the signal only while it is still ours
                while (!cancellationSignals.compareAndSet(signal, null) && cancellationSignals.get() == signal) {
                }
                // Releasing the flag lets the next request start after execute rejected this one.
                pickInProgress.set(false);
                throw e;
            }
        }
        catch (final Exception ex) {
            // Argument, state and execution failures all reach the client as this one generic
            // error.
            resultCallback.error("source_unavailable", "Saved file access unavailable", null);
            return;
        }
    }
    
    @Override
    public final void onDetachedFromActivity() {
        this.onDetachedFromActivityForConfigChanges();
    }
    
    /**
     * Handles the four fingerprint methods; cancelFingerprint replies at once, while the others
     * claim pickInProgress, install a new signal and queue an AsyncQueryTask with the method name.
     */
    public final void handleFingerprint(final String method, final Map map, final SourceSession session, final ResultCallback resultCallback) {
        final String lease = session.id;
        final Object value = map.get("sourceId");
        value.getClass();
        final String sourceId = (String)value;
        // sourceId must be exactly 64 lowercase hex characters.
        final Pattern sourceIdPattern = Pattern.compile("[a-f0-9]{64}");
        sourceIdPattern.getClass();
        if (!sourceIdPattern.matcher(sourceId).matches()) {
            Check.fail("Check failed.");
            return;
        }
        String operationId;
        // Only fingerprintStatus lacks an operation id; the others need one in the same 64-hex
        // form.
        if (method.equals("fingerprintStatus")) {
            operationId = null;
        }
        else {
            final Object operationIdValue = map.get("operationId");
            operationIdValue.getClass();
            operationId = (String)operationIdValue;
            final Pattern operationIdPattern = Pattern.compile("[a-f0-9]{64}");
            operationIdPattern.getClass();
            if (!operationIdPattern.matcher(operationId).matches()) {
                Check.fail("Check failed.");
                return;
            }
        }
        if (method.equals("cancelFingerprint")) {
            // A new lease starts fresh id sets, so seen and cancelled ids never carry across
            // leases.
            if (!ObjectEquality.areEqual(SourcePicker.lastLeaseId, lease)) {
                SourcePicker.lastLeaseId = lease;
                SourcePicker.fingerprintSessions = new OperationIdSets();
            }
            final OperationIdSets fingerprintSessions = SourcePicker.fingerprintSessions;
            operationId.getClass();
            fingerprintSessions.getClass();
            final Pattern operationIdPattern = Pattern.compile("[a-f0-9]{64}");
            operationIdPattern.getClass();
            SharedUtils.requireTrue(operationIdPattern.matcher(operationId).matches());
            final Set<String> set = fingerprintSessions.seenIds;
            if (!set.contains(operationId)) {
                final int size = set.size();
                boolean withinLimit = true;
                // At most 128 distinct ids are remembered per lease; a 129th new id fails with
                // CONFLICT, while repeating a known id is accepted.
                if (size >= 128) {
                    withinLimit = false;
                }
                if (!withinLimit) {
                    Check.failWith(StatusCode.CONFLICT);
                    return;
                }
                set.add(operationId);
            }
            // The id is marked cancelled even if it is not the registered operation.
            fingerprintSessions.cancelledIds.add(operationId);
            final FingerprintOperation lastResult = (FingerprintOperation)SourcePicker.fingerprintOperation.get();
            // The registered operation is cancelled only when operation id, source id and session
            // all match.
            if (lastResult != null && lastResult.operationId.equals(operationId) && lastResult.sourceId.equals(sourceId) && lastResult.session.equals(session)) {
                // The loop retries the compareAndSet only while the same operation is still
                // registered; if another thread replaced it, nothing is cancelled.
                do {
                    if (SourcePicker.fingerprintOperation.compareAndSet(lastResult, null)) {
                        lastResult.sink.cancelled.set(true);
                        CancellationRelay.cancelActive();
                        break;
                    }
                } while (SourcePicker.fingerprintOperation.get() == lastResult);
            }
            resultCallback.success(null);
            return;
        }
        // No fingerprint work while a pick is active, a pick result is pending, or picking is
        // blocked.
        if (SourcePicker.activePicker != null || SourcePicker.pendingPick != null || SourcePicker.pickBlocked.get()) {
            Check.fail("Check failed.");
            return;
        }
        FingerprintOperation operation;
        if (method.equals("fingerprintStatus")) {
            // Status is refused while an operation is registered and runs with a null operation.
            if (SourcePicker.fingerprintOperation.get() != null) {
                Check.fail("Check failed.");
                return;
            }
            operation = null;
        }
        else if (method.equals("beginFingerprint")) {
            if (SourcePicker.fingerprintOperation.get() != null) {
                Check.fail("Check failed.");
                return;
            }
            final Object modeValue = map.get("mode");
            FingerprintMode mode;
            // Only the strings scan and verify are accepted as mode.
            if (ObjectEquality.areEqual(modeValue, "scan")) {
                mode = FingerprintMode.SCAN;
            }
            else {
                if (!ObjectEquality.areEqual(modeValue, "verify")) {
                    Check.fail("mode");
                    return;
                }
                mode = FingerprintMode.VERIFY;
            }
            // The new operation is built here but installed only after pickInProgress is claimed.
            operation = new FingerprintOperation(Objects.requireNonNull(operationId), sourceId, session, new FingerprintSession(mode));
        }
        else {
            final Object registered = SourcePicker.fingerprintOperation.get();
            if (registered == null) {
                Check.fail("Required value was null.");
                return;
            }
            operation = (FingerprintOperation)registered;
            // A step must name the registered operation exactly; its sink advances before the
            // in-progress claim below.
            if (!operation.operationId.equals(operationId) || !operation.sourceId.equals(sourceId) || !operation.session.equals(session)) {
                Check.fail("Check failed.");
                return;
            }
            operation.sink.nextStep();
        }
        final AtomicBoolean pickInProgress = SourcePicker.pickInProgress;
        // One fingerprint or pick task at a time across all instances.
        if (!pickInProgress.compareAndSet(false, true)) {
            Check.fail("Check failed.");
            return;
        }
        if (method.equals("beginFingerprint")) {
            try {
                if (!ObjectEquality.areEqual(SourcePicker.lastLeaseId, lease)) {
                    SourcePicker.lastLeaseId = lease;
                    SourcePicker.fingerprintSessions = new OperationIdSets();
                }
                final OperationIdSets fingerprintSessions2 = SourcePicker.fingerprintSessions;
                operationId.getClass();
                fingerprintSessions2.register(operationId);
                // The operation is installed only into an empty slot; if another appears first,
                // the begin fails and the catch releases the flag.
                while (!SourcePicker.fingerprintOperation.compareAndSet(null, operation)) {
                    if (SourcePicker.fingerprintOperation.get() != null) {
                        throw new IllegalStateException("Check failed.");
                    }
                }
            }
            catch (final Exception e) {
                pickInProgress.set(false);
                throw e;
            }
        }
        final CancellationSignal signal = new CancellationSignal();
        SourcePicker.cancellationSignals.set(signal);
        final Context context = this.context;
        if (context == null) {
            ObjectEquality.throwUninitialized("context");
            throw null;
        }
        try {
            // The method name tells the task whether to report status, begin or run a step.
            pickExecutor.execute(new AsyncQueryTask(context, session, signal, sourceId, operation, this, method, resultCallback));
            return;
        }
        catch (final Exception e) {
            while (!SourcePicker.cancellationSignals.compareAndSet(signal, null) && SourcePicker.cancellationSignals.get() == signal) {
            }
            pickInProgress.set(false);
            // A rejected task must not leave its operation registered, so the slot is cleared if
            // still ours and the sink marked cancelled.
            if (operation != null) {
                while (!SourcePicker.fingerprintOperation.compareAndSet(operation, null) && SourcePicker.fingerprintOperation.get() == operation) {
                }
                operation.sink.cancelled.set(true);
            }
            throw e;
        }
    }
    
    /**
     * Claims every pick slot, takes the next request code and queues a PickLaunchTask; refused
     * while a pick is active or pending, codes are used up, no activity is bound, picking is
     * blocked or another task holds pickInProgress.
     */
    public final void startPick(final SourceSession pendingLease, final ResultCallback resultCallback) {
        if (SourcePicker.activePicker != null || SourcePicker.pendingPick != null || SourcePicker.requestCounter.get() >= 4000 || this.activityHolder == null || SourcePicker.pickBlocked.get() || !SourcePicker.pickInProgress.compareAndSet(false, true)) {
            Check.fail("Check failed.");
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        SourcePicker.cancellationSignals.set(signal);
        // The request code is taken only after the claim succeeds, so refused picks do not use up
        // codes.
        final int incrementAndGet = SourcePicker.requestCounter.incrementAndGet();
        this.requestCode = incrementAndGet;
        // Left false here, so onActivityResult ignores results for this code until the flag is set
        // true.
        this.awaitingResult = false;
        SourcePicker.activePicker = this;
        this.pendingLease = pendingLease;
        final Context context = this.context;
        if (context == null) {
            ObjectEquality.throwUninitialized("context");
            throw null;
        }
        try {
            pickExecutor.execute(new PickLaunchTask(context, pendingLease, signal, this, incrementAndGet, resultCallback));
            return;
        }
        catch (final Exception e) {
            while (!SourcePicker.cancellationSignals.compareAndSet(signal, null) && SourcePicker.cancellationSignals.get() == signal) {
            }
            SourcePicker.pickInProgress.set(false);
            // Undoing the claims lets a later pick start after execute rejected this one.
            SourcePicker.activePicker = null;
            this.pendingLease = null;
            throw e;
        }
    }
    
    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
        activity.getClass();
    }
    
    @Override
    public final void onActivityDestroyed(final Activity activity) {
        activity.getClass();
    }
    
    @Override
    public final void onActivityPaused(final Activity activity) {
        activity.getClass();
        final ActivityPluginBinding activityHolder = this.activityHolder;
        Activity current;
        if (activityHolder != null) {
            current = (Activity)activityHolder.activity;
        }
        else {
            current = null;
        }
        // Only events for the bound activity end authentication; other activities are ignored.
        if (current == activity) {
            Pools.sharedPool.deauthenticate();
        }
    }
    
    @Override
    public final void onActivityResumed(final Activity activity) {
        activity.getClass();
        final ActivityPluginBinding activityHolder = this.activityHolder;
        Activity current;
        if (activityHolder != null) {
            current = (Activity)activityHolder.activity;
        }
        else {
            current = null;
        }
        if (current != activity) {
            return;
        }
        final SourceSessionManager sharedPool = Pools.sharedPool;
        // Authentication returns only when the bound activity resumes, under the pool lock like
        // the other reads.
        synchronized (sharedPool) {
            sharedPool.authenticated = true;
        }
    }
    
    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
        activity.getClass();
        bundle.getClass();
    }
    
    @Override
    public final void onActivityStarted(final Activity activity) {
        activity.getClass();
    }
    
    @Override
    public final void onActivityStopped(final Activity activity) {
        activity.getClass();
        final ActivityPluginBinding activityHolder = this.activityHolder;
        Activity current;
        if (activityHolder != null) {
            current = (Activity)activityHolder.activity;
        }
        else {
            current = null;
        }
        if (current == activity) {
            Pools.sharedPool.deauthenticate();
        }
    }
    
    static {
        // Core timeout is allowed, so the single thread exits after 30 idle seconds.
        pickExecutor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
        pickExecutor.allowCoreThreadTimeOut(true);
        pickInProgress = new AtomicBoolean(false);
        pickBlocked = new AtomicBoolean(false);
        cancellationSignals = new AtomicReference(null);
        fingerprintExecutor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
        fingerprintExecutor.allowCoreThreadTimeOut(true);
        fingerprintOperation = new AtomicReference(null);
        fingerprintSessions = new OperationIdSets();
        requestCounter = new AtomicInteger(1000);
    }
    
    public SourcePicker() {
        // Main-looper handler used to post the pending-pick expiry.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
}
