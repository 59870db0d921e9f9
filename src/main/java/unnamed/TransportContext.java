package unnamed;

import android.util.Base64;

import java.util.Arrays;

public final class TransportContext {
  public final String backendName;
  public final byte[] b;
  public final Priority c;

  public TransportContext(String backendName, byte[] b, Priority c) {
    this.backendName = backendName;
    this.b = b;
    this.c = c;
  }

  public static TransportContextBuilder builder() {
    TransportContextBuilder builder = new TransportContextBuilder(3);
    builder.i = Priority.DEFAULT;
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
    return this.backendName.equals(that.backendName) &&
        Arrays.equals(this.b, that.b) &&
        this.c.equals(that.c);
  }

  @Override
  public final int hashCode() {
    int hash = backendName.hashCode();
    int step1 = (hash ^ 1000003) * 1000003;
    int step2 = Arrays.hashCode(b);
    return (step1 ^ step2) * 1000003 ^ c.hashCode();
  }

  @Override
  public final String toString() {
    String encoded = b == null ? "" : Base64.encodeToString(b, 2);
    StringBuilder sb = new StringBuilder("TransportContext(");
    return StringUtils2.j(sb.append(backendName).append(", ").append(c).append(", "), encoded, ")");
  }
}
