package unnamed;

/** Builds a TransportContext: backend name, extras and priority. */
public final class s1 {
  public final int kind;
  public String backendName;
  public byte[] b;
  public zz i;

  public s1(int kind) {
    this.kind = kind;
  }

  public TransportContext build() {
    if (backendName == null || i == null) Check.fail("Missing required properties: backendName priority");
    return new TransportContext(backendName, b, i);
  }
}
