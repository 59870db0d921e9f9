package unnamed;

import android.os.Bundle;

/** Gives the state to save, as a Bundle. */
public interface SavedStateProvider {
  Bundle saveState();
}
