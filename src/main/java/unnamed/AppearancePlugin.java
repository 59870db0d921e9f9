/*
 * Answers the read and write methods off the calling thread. Each accepted call is queued as a
 * FlutterPluginTask, which later replies through result.
 */
package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Appearance preferences (locale, theme, haptics) on channel com.halabtech.htufiles/appearance_v1. */
public final class AppearancePlugin extends ChannelPlugin {
  public static final Set<String> methods = ArrayHelpers.setOf(new String[] {"read", "write"});
  public static final Set<String> supportedLocales = ArrayHelpers.setOf(new String[] {"system", "en", "ar"});
  public static final Set<String> supportedThemes = ArrayHelpers.setOf(new String[] {"system", "light", "dark"});
  /**
   * One worker and a queue of 64 run the calls in arrival order; when 64 calls are waiting,
   * execute throws RejectedExecutionException.
   */
  public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64));

  public AppearancePlugin() {
    super("com.halabtech.htufiles/appearance_v1");
  }

  @Override
  public void onMethodCall(MethodCall call, ResultCallback result) {
    if (!methods.contains(call.method)) {
      result.notImplemented();
      return;
    }
    try {
      executor.execute(new FlutterPluginTask(context, call.method, (Map) call.arguments, this, result));
    } catch (Exception e) {
      // A rejected or failed submit is answered at once through TaskDispatcher kind 0, on the
      // calling thread.
      new TaskDispatcher(0, result).run();
    }
  }
}
