package unnamed;

/** Kind 5 reads the session's saved manifest checkpoint (or null). */
public final class SessionAction implements LockedAction {
  public final int kind;
  public final FingerprintReadSession session;

  public SessionAction(int kind, FingerprintReadSession session) {
    this.kind = kind;
    this.session = session;
  }

  @Override
  public Object run() throws Exception {
    return session.store.load();
  }
}
