package unnamed;

/** A token deletion request: the token being deleted. */
public final class t70 {
  public final String a;

  public t70(String a) {
    this.a = a;
  }
}
