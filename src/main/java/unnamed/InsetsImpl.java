package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Window insets as the app sees them; holder reports the values, from platform insets when there are any. */
public final class InsetsImpl {
  public final InsetsHolder holder;

  public InsetsImpl(WindowInsets insets) {
    holder = insets == null ? new InsetsHolder(this) : new WindowInsetsCompatApi21(this, insets);
  }

  /** Wraps platform insets (the callers pass no view). */
  public static InsetsImpl wrap(View view, WindowInsets insets) {
    return new InsetsImpl(insets);
  }
}
