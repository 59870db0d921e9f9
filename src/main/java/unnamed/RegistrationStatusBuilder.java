/*
 * Collects registration fields and checks the required ones in build. flags bit 1 marks
 * expiresInSecs as set, bit 2 marks tokenCreationEpochInSecs, and a registrationStatus of 0 means
 * unset.
 */
package unnamed;

public final class RegistrationStatusBuilder {
  public int registrationStatus;
  public String token;
  public String name;
  public long tokenCreationEpochInSecs;
  public String url;
  public byte flags;
  public long expiresInSecs;
  public String extra;
  public final RegistrationStatus build() {
    // Example: flags 1 with a nonzero status lists only " tokenCreationEpochInSecs". The null
    // return is reached only if Check.failWithDetails returns.
    if (this.flags != 3 || this.registrationStatus == 0) {
      StringBuilder sb = new StringBuilder();
      if (this.registrationStatus == 0) {
        sb.append(" registrationStatus");
      }
      if ((this.flags & 1) == 0) {
        sb.append(" expiresInSecs");
      }
      if ((this.flags & 2) == 0) {
        sb.append(" tokenCreationEpochInSecs");
      }
      Check.failWithDetails(sb, "Missing required properties:");
      return null;
    }
    return new RegistrationStatus(
      this.name,
      this.registrationStatus,
      this.token,
      this.url,
      this.expiresInSecs,
      this.tokenCreationEpochInSecs,
      this.extra);
  }
}
