package unnamed;

/** Kind 12, the only one: the framework's calls on flutter/restoration, answered from the data last put. */
public final class ChannelHandler implements MethodCallHandler {
  public final Object owner;

  public ChannelHandler(int kind, Object owner) {
    this.owner = owner;
  }

  @Override
  public void onMethodCall(MethodCall call, ResultCallback result) {
    RestorationChannel channel = (RestorationChannel) owner;
    switch (call.method) {
      case "put" -> {
        channel.data = (byte[]) call.arguments;
        result.success(null);
      }
      case "get" -> result.success(RestorationChannel.toMessage(channel.data));
      default -> result.notImplemented();
    }
  }
}
