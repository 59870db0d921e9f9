package unnamed;

/** The body of a request to the transport backend, with its content type. */
public final class RequestPayload {
  public final byte[] body;
  public final String contentType;

  public RequestPayload(byte[] body, String contentType) {
    this.body = body;
    this.contentType = contentType;
  }
}
