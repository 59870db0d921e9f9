/*
 * Binds a "flutter/restoration" MethodChannel using StandardMethodCodec on the given messenger,
 * with a ChannelHandler that gets this object. sent and restored start false. toMessage builds a
 * map with "enabled" always true and the given data.
 */
package unnamed;

import java.util.HashMap;

public final class RestorationChannel {
  public final boolean enabledByDefault;
  public boolean sent = false;
  public boolean restored = false;
  public byte[] data;
  public ResultCallback listener;
  public final MethodChannel channel;

  public static HashMap<String, Object> toMessage(byte[] data) {
    HashMap<String, Object> message = new HashMap();
    message.put("enabled", Boolean.valueOf(true));
    message.put("data", data);
    return message;
  }

  public RestorationChannel(BinaryMessenger messenger, boolean enabledByDefault) {
    MethodChannel channel =
        new MethodChannel(
            messenger,
            "flutter/restoration",
            StandardMethodCodec.INSTANCE);
    this.sent = false;
    this.restored = false;
    ChannelHandler handler = new ChannelHandler(12, this);
    this.channel = channel;
    this.enabledByDefault = enabledByDefault;
    channel.setHandler(handler);
  }
}
