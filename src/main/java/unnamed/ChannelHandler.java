package unnamed;

/** Handler chosen by kind. Kind 12: the framework's calls on flutter/restoration. */
public final class ChannelHandler implements MethodCallHandler {
  public final int kind;
  public final Object owner;

  public ChannelHandler(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onMethodCall(CacheFile call, ResultCallback result) {
    RestorationChannel channel = (RestorationChannel) owner;
    switch (call.method) {
      case "put" -> {
        channel.data = (byte[]) call.arguments;
        result.success(null);
      }
      case "get" -> {
        channel.sent = true;
        // Until the engine has restored data, a framework that expects it waits for it.
        if (channel.restored || !channel.enabledByDefault) {
          result.success(RestorationChannel.toMessage(channel.data));
        } else {
          channel.listener = result;
        }
      }
      default -> result.notImplemented();
    }
  }
}
