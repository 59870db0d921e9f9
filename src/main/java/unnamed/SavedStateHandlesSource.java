package unnamed;

/** Finds the owner's saved-state handles in its store, adding them the first time. */
public final class SavedStateHandlesSource implements ValueSource {
  public final int kind;
  public final ViewModelStoreOwner owner;

  public SavedStateHandlesSource(int kind, ViewModelStoreOwner owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public Object get() {
    return owner.getViewModelStore().values.computeIfAbsent("saved_state_handles", k -> new SavedStateHandles());
  }
}
