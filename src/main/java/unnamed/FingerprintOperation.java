package unnamed;

/**
 * The registered fingerprint operation: its id, the source it reads, the session that began it and
 * its progress. Holds the four values with no validation, so any of them may be null.
 */
public final class FingerprintOperation {
    public final String operationId;
    public final String sourceId;
    public final SourceSession session;
    public final FingerprintSession sink;

    public FingerprintOperation(String operationId, String sourceId, SourceSession session, FingerprintSession sink) {
        this.operationId = operationId;
        this.sourceId = sourceId;
        this.session = session;
        this.sink = sink;
    }
}
