package unnamed;

/**
 * Holds four values with no validation, so any of them may be null.
 */
public final class CredentialRecord {
    public final String name;
    public final String id;
    public final CredentialState state;
    public final CredentialSink sink;

    public CredentialRecord(String name, String id, CredentialState state, CredentialSink sink) {
        this.name = name;
        this.id = id;
        this.state = state;
        this.sink = sink;
    }
}
