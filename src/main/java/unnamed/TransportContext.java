/*
 * Value object naming where a transport event goes: a backend name, optional extra bytes and a
 * priority, with the builder starting at DEFAULT priority.
 */
package unnamed;

import android.util.Base64;

import java.util.Arrays;

public final class TransportContext {
  public final String backendName;
  public final byte[] extras;
  public final Priority priority;

  public TransportContext(String backendName, byte[] extras, Priority priority) {
    this.backendName = backendName;
    this.extras = extras;
    this.priority = priority;
  }

  public static TransportContextBuilder builder() {
    TransportContextBuilder builder = new TransportContextBuilder(3);
    builder.priority = Priority.DEFAULT;
    return builder;
  }

  @Override
  public final boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof TransportContext)) {
      return false;
    }
    TransportContext that = (TransportContext) other;
    // Extras are compared by content, so two contexts whose distinct arrays hold equal bytes are
    // equal.
    return this.backendName.equals(that.backendName) &&
        Arrays.equals(this.extras, that.extras) &&
        this.priority.equals(that.priority);
  }

  @Override
  public final int hashCode() {
    int hash = backendName.hashCode();
    int step1 = (hash ^ 1000003) * 1000003;
    int step2 = Arrays.hashCode(extras);
    // Combines the three hashes with the 1000003 multiplier; Arrays.hashCode gives 0 for null
    // extras, which matches Arrays.equals treating two nulls as equal.
    return (step1 ^ step2) * 1000003 ^ priority.hashCode();
  }

  @Override
  public final String toString() {
    // Extras print as unwrapped Base64, or as nothing when null, giving for example
    // "TransportContext(name, priority, )".
    String encoded = extras == null ? "" : Base64.encodeToString(extras, Base64.NO_WRAP);
    StringBuilder sb = new StringBuilder("TransportContext(");
    return CommonHelpers.appendAndBuild(sb.append(backendName).append(", ").append(priority).append(", "), encoded, ")");
  }
}
