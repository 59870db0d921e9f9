package unnamed;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A numbered event type; serialize writes a stored value to a sink. */
public final class DeclaredEventType {
  public final int code;

  public DeclaredEventType(int code) {
    this.code = code;
  }

  public static void serialize(Object value, OutputSink sink) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(sink);
    out.writeObject((Serializable) value);
    out.flush();
  }
}
