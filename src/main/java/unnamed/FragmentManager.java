package unnamed;

import android.util.Log;

/** Manages fragments through its store (a BackgroundMessageHandler of kind 8) and its retained-fragment host. */
public final class FragmentManager {
  public final BackgroundMessageHandler mFragmentStore = new BackgroundMessageHandler(8);

  public FragmentManager(FragmentManagerHost nonConfig) {
    mFragmentStore.extra = nonConfig;
  }

  public static boolean isLoggingEnabled(int level) {
    return Log.isLoggable("FragmentManager", level);
  }
}
