package unnamed;

/** Moves one fragment through its states; the store keeps it while the fragment is active. */
public final class FragmentStateManager {
  public final Fragment mFragment;

  public FragmentStateManager(Fragment fragment) {
    this.mFragment = fragment;
  }
}
