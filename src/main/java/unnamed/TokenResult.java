/*
 * Immutable value type holding a token, its expiration timestamp and an int response code, with
 * value equality, hashing and a readable form.
 */
package unnamed;

public final class TokenResult {
    public final String token;
    public final long expirationTimestamp;
    public final int responseCode;

    public TokenResult(long expirationTimestamp, String token, int responseCode) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
        this.responseCode = responseCode;
    }


    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TokenResult)) {
            return false;
        } else {
            TokenResult tr = (TokenResult) o;
            // A response code of 0 equals only 0; other codes are compared through CommonHelpers.
            return (this.token != null ? this.token.equals(tr.token) : tr.token == null)
                    && this.expirationTimestamp == tr.expirationTimestamp
                    && (this.responseCode != 0 ? CommonHelpers.areEqual(this.responseCode, tr.responseCode) : tr.responseCode == 0);
        }
    }

    @Override
    public final int hashCode() {
        // Combines the three fields with XOR and multiplication by 1000003. The long timestamp is
        // folded to an int by XORing its upper and lower halves. A null token and a response code
        // of 0 each contribute 0.
        int temp = ((this.token == null ? 0 : this.token.hashCode()) ^ 1000003) * 1000003;
        long time = this.expirationTimestamp;
        return (temp ^ (int) (time >>> 32 ^ time)) * 1000003
                ^ (this.responseCode != 0 ? CommonHelpers.hashOf(this.responseCode) : 0);
    }

    @Override
    public final String toString() {
        // Codes 1, 2 and 3 print as OK, BAD_CONFIG and AUTH_ERROR. Any other code, including 0,
        // prints "null". For example, responseCode 2 ends with "responseCode=BAD_CONFIG}".
        return "TokenResult{token=" + this.token + ", tokenExpirationTimestamp=" + this.expirationTimestamp + ", responseCode=" + (this.responseCode != 1 ? (this.responseCode != 2 ? (this.responseCode != 3 ? "null" : "AUTH_ERROR") : "BAD_CONFIG") : "OK") + "}";
    }
}
