package unnamed;

import java.nio.ByteBuffer;

/** A message encoding/decoding mechanism. */
public interface MessageCodec {
  /** Encodes the specified message into binary. */
  ByteBuffer encodeMessage(Object message);

  /** Decodes the specified message from binary. */
  Object decodeMessage(ByteBuffer message);
}
