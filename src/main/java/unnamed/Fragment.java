package unnamed;

/** A fragment as the fragment store sees it: identity, added and retained flags, and its child manager. */
public class Fragment {
  public final String mWho;
  public boolean mAdded;
  public boolean mRetainInstance;
  public final FragmentManager mChildFragmentManager = new FragmentManager(new FragmentManagerHost());

  public Fragment(String who) {
    this.mWho = who;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + mWho + "}";
  }
}
