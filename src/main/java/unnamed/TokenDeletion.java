package unnamed;

/** A token deletion request: the token being deleted. */
public final class TokenDeletion {
  public final String a;

  public TokenDeletion(String a) {
    this.a = a;
  }
}
