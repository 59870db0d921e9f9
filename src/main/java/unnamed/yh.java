package unnamed;

/** Finds the owner's saved-state handles in its store, adding them the first time. */
public final class yh implements ValueSource {
  public final int kind;
  public final fc0 owner;

  public yh(int kind, fc0 owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public Object get() {
    return owner.g().values.computeIfAbsent("saved_state_handles", k -> new x30());
  }
}
