package unnamed;

/** The body of a request to the transport backend (the handler only holds it). */
public final class RequestPayload {
}
