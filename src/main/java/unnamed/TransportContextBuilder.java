/*
 * Collects a TransportContext's backend name, extras and priority as plain public fields, then
 * builds the context in one call.
 */
package unnamed;

/** Builds a TransportContext: backend name, extras and priority. */
public final class TransportContextBuilder {
  public final int kind;
  public String backendName;
  public byte[] extras;
  public Priority priority;

  public TransportContextBuilder(int kind) {
    this.kind = kind;
  }

  public TransportContext build() {
    // Extras may stay null; only a missing backend name or priority reaches Check.fail.
    if (backendName == null || priority == null) Check.fail("Missing required properties: backendName priority");
    return new TransportContext(backendName, extras, priority);
  }
}
