package unnamed;

/** Options for the sign-in scopes. */
public final class ScopeOptions {
  public final int flags;

  public ScopeOptions(int flags) {
    this.flags = flags;
  }
}
