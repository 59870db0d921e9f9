package unnamed;

import java.util.Objects;

/** One issued source session (a lease): the identity it serves, its 64-character id, the pool sequence and the identity counter it was issued under. */
public final class SourceSession {
  public final AppIdentity key;
  public final String id;
  public final long sequence;
  public final long counter;

  public SourceSession(AppIdentity key, String id, long sequence, long counter) {
    this.key = key;
    this.id = id;
    this.sequence = sequence;
    this.counter = counter;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SourceSession)) return false;
    SourceSession r = (SourceSession) o;
    return key.equals(r.key) && id.equals(r.id) && sequence == r.sequence && counter == r.counter;
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, id, sequence, counter);
  }
}
