package unnamed;

import java.io.Serializable;

/** A mutable box for one value handed between a task and its reply (sibling of ImageSupport and IntHolder). */
public final class Payload implements Serializable {
  public Object value;
}
