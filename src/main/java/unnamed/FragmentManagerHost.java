/*
 * Maps each retained fragment's mWho to the fragment, so removal is keyed by mWho alone.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

/** Keeps the fragments retained across configuration changes, by mWho. */
public final class FragmentManagerHost {
  public final HashMap<String, Fragment> retainedFragments = new HashMap<>();

  public void removeRetainedFragment(Fragment fragment) {
    // Logs only when an entry was actually removed and verbose logging is on.
    if (retainedFragments.remove(fragment.mWho) != null && FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
      Log.v("FragmentManager", "Updating retained Fragments: Removed " + fragment);
    }
  }
}
