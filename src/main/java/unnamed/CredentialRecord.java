package unnamed;

/**
 * Holds four values with no validation, so any of them may be null.
 */
public final class CredentialRecord {
    public final String name;
    public final String id;
    public final SavedFileRecord state;
    public final FingerprintSession sink;

    public CredentialRecord(String name, String id, SavedFileRecord state, FingerprintSession sink) {
        this.name = name;
        this.id = id;
        this.state = state;
        this.sink = sink;
    }
}
