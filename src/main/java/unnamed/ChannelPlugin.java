/*
 * Base for plugins that serve one named method channel. Attaching to the engine takes the Context
 * and the messenger from the binding's first and second arguments, opens the channel and routes
 * its calls to this object's onMethodCall. Detaching unhooks that handler and drops the Context.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A plugin serving one named method channel; its replies are posted to mainHandler. */
public abstract class ChannelPlugin implements FlutterPlugin, MethodCallHandler {
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final String channelName;
  public Context context;
  public MethodChannel channel;

  ChannelPlugin(String channelName) {
    this.channelName = channelName;
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    context = (Context) binding.firstArg;
    channel = new MethodChannel((BinaryMessenger) binding.secondArg, channelName);
    channel.setHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setHandler(null);
    context = null;
  }
}
