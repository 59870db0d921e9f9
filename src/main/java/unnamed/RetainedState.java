package unnamed;

/** What an activity hands to its next instance across a configuration change. */
public final class RetainedState {
  public final Object viewModelStore;

  public RetainedState(Object viewModelStore) {
    this.viewModelStore = viewModelStore;
  }
}
