package unnamed;

import java.nio.ByteBuffer;

/**
 * send passes a reply callback; setMessageHandler registers one handler per channel name.
 */
public interface BinaryMessenger {
  public abstract void send(String str, ByteBuffer byteBuffer, BinaryReply binaryReply);
  public abstract void setMessageHandler(String str, MessageHandler messageHandler);
}
