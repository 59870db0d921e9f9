/*
 * An immutable record of one installation's registration: its name, numeric status, token and URL,
 * the token's lifetime and creation time, and one extra string.
 */
package unnamed;

/** An installation's registration: its status, token and how long the token lasts. */
public final class RegistrationStatus {
  public final String name;
  /**
   * Kept as a raw int; this class gives the values no meaning.
   */
  public final int registrationStatus;
  public final String token;
  public final String url;
  public final long expiresInSecs;
  public final long tokenCreationEpochInSecs;
  public final String extra;

  public RegistrationStatus(String name, int registrationStatus, String token, String url,
      long expiresInSecs, long tokenCreationEpochInSecs, String extra) {
    this.name = name;
    this.registrationStatus = registrationStatus;
    this.token = token;
    this.url = url;
    this.expiresInSecs = expiresInSecs;
    this.tokenCreationEpochInSecs = tokenCreationEpochInSecs;
    this.extra = extra;
  }
}
