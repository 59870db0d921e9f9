package unnamed;

/** Owns a store of values kept across configuration changes. */
public interface ViewModelStoreOwner {
  ViewModelStore getViewModelStore();
}
