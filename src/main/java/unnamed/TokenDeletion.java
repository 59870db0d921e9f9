package unnamed;

/** A token deletion request: the token being deleted. */
public final class TokenDeletion {
  public final String token;

  public TokenDeletion(String token) {
    this.token = token;
  }
}
