package unnamed;

import java.nio.ByteBuffer;

/** Handles the binary messages that arrive on one channel. */
public interface MessageHandler {
  void onMessage(ByteBuffer message, BinaryReply reply);
}
