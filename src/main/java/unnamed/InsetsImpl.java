package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Window insets as the app sees them; holder reports the values, from platform insets when there are any. */
public final class InsetsImpl {
  public final InsetsHolder holder;

  public InsetsImpl(WindowInsets insets) {
    holder = insets == null ? new InsetsHolder(this) : new WindowInsetsCompatApi21(this, insets);
  }

  /** Wraps platform insets; a view attached to a window also hands its root view to the holder. */
  public static InsetsImpl a(View view, WindowInsets insets) {
    InsetsImpl result = new InsetsImpl(insets);
    if (view != null && view.isAttachedToWindow()) result.holder.onViewAttached(view.getRootView());
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof InsetsImpl && holder.equals(((InsetsImpl) o).holder);
  }

  @Override
  public int hashCode() {
    return holder.hashCode();
  }
}
