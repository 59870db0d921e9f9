package unnamed;

import java.nio.ByteBuffer;

/** Carries one binary reply back; null means no handler or not implemented. */
public interface BinaryReply {
  void reply(ByteBuffer reply);
}
