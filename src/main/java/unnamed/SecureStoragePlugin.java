/*
 * Receives storage calls over a Flutter method channel and rejects unknown method names. It checks
 * the string-to-string argument map against size limits, then queues accepted calls as
 * TaskRunnable jobs on a single worker thread. Calls that save, clear or erase the session first
 * invalidate the shared SourceSessionManager and advance its counter. A bind captures the
 * manager's current sequence so the queued task can be tied to it. revokeSourceOwner is answered
 * inline after invalidating. Every failure along the way is reported as one generic storage error.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Secure Storage Plugin */
public final class SecureStoragePlugin implements FlutterPlugin, MethodCallHandler {
    // A single worker thread, so that storage calls never run concurrently.
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64));

    public Context context;

    public MethodChannel channel;

    /**
     * Starts out false until attach. Each queued task receives the instance that was current when
     * its call arrived.
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only these names are served; any other method gets notImplemented.
     */
    public static final Set<String> ALLOWED_METHODS = ArrayHelpers.setOf(new String[] {
            "bindSourceOwner", "revokeSourceOwner", "readSession", "saveSession", "clearSession",
            "readTrustedDevice", "forgetTrustedDevice", "eraseAll", "saveLogin", "readLogin",
            "clearLogin"
    });

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Expects firstArg to be a Context and secondArg a BinaryMessenger; any other type makes
        // these casts throw.
        context = (Context) binding.firstArg;

        // Each attachment gets a fresh flag, so tasks queued before a detach keep the old flag,
        // which stays false even after a new attach.
        initialized = new AtomicBoolean(true);

        channel = new MethodChannel((BinaryMessenger) binding.secondArg, "com.example.vaultapp/secure_session_v1");
        channel.setHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        initialized.set(false);
        // Bumps the shared session sequence and drops the current session, so a sequence captured
        // before detach no longer matches.
        Pools.sharedPool.invalidate();
        channel.setHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, final ResultCallback result) {
        // Snapshots the flag and context at call time, so the queued task sees this attachment's
        // values and not a later one's.
        final AtomicBoolean attached = initialized;
        final Context applicationContext = context;

        final String method = call.method;
        if (ALLOWED_METHODS.contains(method)) {
            try {
                // The cast is unchecked. A non-map arguments value throws ClassCastException and
                // null throws NullPointerException at size(); the catch below reports both as a
                // storage error.
                final Map<String, String> arguments = (Map<String, String>) call.arguments;

                final int argumentCount = arguments.size();
                // Allows one to five entries, so an empty map is rejected here.
                if (argumentCount > 5 || argumentCount < 1) {
                    throw new IllegalStateException("Check failed.");
                }

                for (Map.Entry<String, String> entry : arguments.entrySet()) {
                    // Keys may be at most 32 characters and each value at most 4096. A null key or
                    // value fails the instanceof test and is rejected.
                    if ((!(entry.getKey() instanceof String) || entry.getKey().length() > 32) || (!(entry.getValue() instanceof String) || entry.getValue().length() > 4096)) {
                        throw new IllegalStateException("Check failed.");
                    }
                }

                int totalValueLength = 0;
                for (CharSequence value : arguments.values()) {
                    totalValueLength += value.length();
                }

                // Caps the combined length of all values. For example, five values of 1500
                // characters total 7500 and are rejected even though each is under 4096.
                if (totalValueLength > 7488) {
                    throw new IllegalStateException("Check failed.");
                }

                final Map argumentsCopy;
                if (arguments.size() == 0) {
                    argumentsCopy = Collections.EMPTY_MAP;
                } else if (arguments.size() == 1) {
                    Map.Entry<String, String> entry = arguments.entrySet().iterator().next();
                    argumentsCopy = Collections.singletonMap(entry.getKey(), entry.getValue());
                } else {
                    argumentsCopy = new LinkedHashMap<String, String>(arguments);
                }

                // Builds the queued call on a copied map, so later changes to the incoming map do
                // not reach the task.
                MethodCall callCopy = new MethodCall(call.method, argumentsCopy);
                if (!call.method.equals("revokeSourceOwner")) {
                    // Save, clear and erase invalidate the session and bump the counter under the
                    // manager's lock before the task is queued. Any sequence captured by an
                    // earlier bind therefore stops matching.
                    if (ArrayHelpers.setOf(new String[] { "saveSession", "clearSession", "eraseAll" }).contains(call.method)) {
                        SourceSessionManager sessionManager = Pools.sharedPool;
                        synchronized (sessionManager) {
                            sessionManager.invalidate();
                            // At Long.MAX_VALUE the call fails instead of wrapping the counter
                            // around.
                            if (!(sessionManager.counter < Long.MAX_VALUE)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            sessionManager.counter = sessionManager.counter + 1;
                        }
                    }

                    Long sequence = null;
                    // A bind is tied to the session sequence current at the time of the call.
                    if (call.method.equals("bindSourceOwner")) {
                        SourceSessionManager sessionManager = Pools.sharedPool;
                        synchronized (sessionManager) {
                            sessionManager.invalidate();
                            // A bind needs an authenticated manager, otherwise it fails before
                            // anything is queued. The sequence read here is the value invalidate
                            // just bumped.
                            if (!sessionManager.authenticated) {
                                throw new IllegalStateException("Check failed.");
                            }
                            sequence = sessionManager.sequence;
                        }
                    }

                    // The executor runs one task and queues up to 64 more. A further call makes
                    // execute throw RejectedExecutionException, which is reported as a storage
                    // error.
                    executor.execute(new TaskRunnable(callCopy, applicationContext, sequence, attached, this, result, 2));
                } else if (arguments.keySet().equals(SharedUtils.singletonSet("origin"))) {
                    SourceSessionManager sessionManager = Pools.sharedPool;
                    sessionManager.invalidate();
                    result.success(null);
                } else {
                    throw new IllegalStateException("Check failed.");
                }
            } catch (Exception e) {
                // Every failure, including each check above, is reduced to the same error code and
                // message with no details.
                result.error("storage_unavailable", "Secure storage unavailable", null);
            }
        } else {
            result.notImplemented();
        }
    }
}
