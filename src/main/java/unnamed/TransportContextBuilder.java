package unnamed;

/** Builds a TransportContext: backend name, extras and priority. */
public final class TransportContextBuilder {
  public final int kind;
  public String backendName;
  public byte[] b;
  public Priority i;

  public TransportContextBuilder(int kind) {
    this.kind = kind;
  }

  public TransportContext build() {
    if (backendName == null || i == null) Check.fail("Missing required properties: backendName priority");
    return new TransportContext(backendName, b, i);
  }
}
