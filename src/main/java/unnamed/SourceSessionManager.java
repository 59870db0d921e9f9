/*
 * Tracks a single source session under a sequence number that only ever increases. invalidate
 * bumps the sequence and drops the current session, so anything carrying an older sequence fails
 * later checks. createSession issues a fresh random id stamped with the current sequence and
 * counter. Every method synchronizes on the instance, and callers also lock it around compound
 * steps.
 */
package unnamed;

import java.security.SecureRandom;

public final class SourceSessionManager {
  public final SessionCallback callback;
  public boolean authenticated;
  public long sequence;
  public long counter;
  public SourceSession current;
  public AppIdentity lastKey;
  public static final String SESSION_TAG;

  public SourceSessionManager(SessionCallback c) {
    callback = c;
  }

  /**
   * Succeeds only when authenticated and when the current session has this id and was created
   * under the current sequence. A missing session fails before the other checks.
   */
  public final synchronized SourceSession requireSession(String id) {
    var s = current;
    if (s == null) {
      throw new IllegalStateException("Required value was null.");
    }
    if (!authenticated || !s.id.equals(id) || s.sequence != sequence) {
      throw new IllegalStateException("Check failed.");
    }
    return s;
  }

  public final synchronized void checkSequence(long seq) {
    if (!authenticated || sequence != seq) {
      throw new IllegalStateException("Check failed.");
    }
  }

  /**
   * For example, with sequence 5 and authenticated set, createSession(5, ...) passes the check and
   * the new session records sequence 5. Passing 4 throws.
   */
  public final synchronized SourceSession createSession(long seq, String origin, String accountId) {
    checkSequence(seq);

    var key = new AppIdentity(origin, accountId, SESSION_TAG);

    // The counter advances only when origin or accountId differ from the last call; it is
    // refused rather than allowed to overflow.
    if (!ObjectEquality.areEqual(lastKey, key)) {
      if (!(counter < Long.MAX_VALUE)) {
        throw new IllegalStateException("Check failed.");
      }
      counter = counter + 1;
      lastKey = key;
    }

    // Draws 32 random bytes and joins them into the session id with an empty separator.
    var random = new SecureRandom();
    var idBytes = new byte[32];
    random.nextBytes(idBytes);
    var id = ArrayHelpers.joinToString(idBytes, "", new JoinTransform(0), 30);
    var record = new SourceSession(key, id, sequence, counter);
    current = record;
    return record;
  }

  public final synchronized void invalidate() {
    if (!(sequence < Long.MAX_VALUE)) {
      throw new IllegalStateException("Check failed.");
    }
    sequence = sequence + 1;
    current = null;
    // The callback runs while this instance's monitor is still held.
    callback.onInvalidate();
  }

  public final synchronized void deauthenticate() {
    // Clears the flag before invalidating, so the callback already sees the manager as
    // unauthenticated.
    authenticated = false;
    invalidate();
  }

  static {
    // The tag comes from a fixed label string passed through ObjectEquality.encodeBytes, so it is
    // the same for every instance.
    var bytes = "vaultapp:authenticated-source-preparation:v1".getBytes(kotlin.text.Charsets.UTF_8);
    SESSION_TAG = ObjectEquality.encodeBytes(bytes);
  }
}
