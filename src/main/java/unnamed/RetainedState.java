package unnamed;

/** What an activity hands to its next instance across a configuration change. */
public final class RetainedState {
  public final Object a;

  public RetainedState(Object a) {
    this.a = a;
  }
}
