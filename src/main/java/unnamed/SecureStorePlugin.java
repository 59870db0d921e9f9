/*
 * Answers the readPending and compareAndSwap method calls by running each one as a task on the
 * shared executor, in arrival order. Any other method name gets notImplemented.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The secure message outbox record on channel com.halabtech.htufiles/secure_messages_v1: readPending and the compare-and-swap write. */
public final class SecureStorePlugin extends ChannelPlugin {
  public static final Set<String> registered = ArrayHelpers.setOf(new String[] {"readPending", "compareAndSwap"});
  // One worker, so store calls never run concurrently.
  public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64));

  public AtomicBoolean attached = new AtomicBoolean(false);

  public SecureStorePlugin() {
    super("com.halabtech.htufiles/secure_messages_v1");
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // Each attachment gets a fresh flag, so tasks queued before a detach keep the old flag, which
    // stays false.
    attached = new AtomicBoolean(true);
    super.onAttachedToEngine(binding);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    attached.set(false);
    super.onDetachedFromEngine(binding);
  }

  @Override
  public void onMethodCall(MethodCall call, ResultCallback result) {
    if (!registered.contains(call.method)) {
      result.notImplemented();
      return;
    }
    try {
      // Execute throws, for example, when the 64-entry queue is full; the failure is then reported
      // through FailureRunnable on the calling thread.
      executor.execute(new FlutterPluginTask(call, context, this, attached, result));
    } catch (Exception e) {
      new FailureRunnable(attached, result, 0).run();
    }
  }
}
