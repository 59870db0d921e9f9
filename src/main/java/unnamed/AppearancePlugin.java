package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Appearance preferences (locale, theme, haptics) on channel com.halabtech.htufiles/appearance_v1. */
public final class AppearancePlugin implements FlutterPlugin, MethodCallHandler {
  public static final Set<String> methods = ArrayHelpers.setOf(new String[] {"read", "write"});
  public static final Set<String> supportedLocales = ArrayHelpers.setOf(new String[] {"system", "en", "ar"});
  public static final Set<String> supportedThemes = ArrayHelpers.setOf(new String[] {"system", "light", "dark"});
  public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64));

  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public Context context;
  public ChannelHandle channel;

  @Override
  public void onAttachedToEngine(PatternMatch binding) {
    context = (Context) binding.firstArg;
    channel = new ChannelHandle((BinaryMessenger) binding.secondArg, "com.halabtech.htufiles/appearance_v1");
    channel.setHandler(this);
  }

  @Override
  public void onDetachedFromEngine(PatternMatch binding) {
    channel.setHandler(null);
  }

  @Override
  public void onMethodCall(CacheFile call, ResultCallback result) {
    if (!methods.contains(call.method)) {
      result.notImplemented();
      return;
    }
    try {
      executor.execute(new FlutterPluginTask(context, call.method, (Map) call.arguments, this, result));
    } catch (Exception e) {
      new TaskDispatcher(0, result).run();
    }
  }
}
