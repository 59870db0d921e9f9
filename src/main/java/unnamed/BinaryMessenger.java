/*
 * Sends ByteBuffer messages on named channels and sets a handler per channel.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  public abstract void send(String channel, ByteBuffer message, BinaryReply callback);
  public abstract void setMessageHandler(String channel, MessageHandler handler);
}
