/*
 * Adapts a platform WindowInsets to InsetsHolder: the system-window insets are read once and
 * cached as EdgeInsets, while roundness is asked of the platform object on each call.
 */
package unnamed;

import android.view.WindowInsets;

/** Insets holder backed by platform WindowInsets platformInsets; reports its system-window insets and roundness. */
public class WindowInsetsCompatBase extends InsetsHolder {
  public final WindowInsets platformInsets;
  public EdgeInsets systemInsets;

  public WindowInsetsCompatBase(InsetsImpl impl, WindowInsets insets) {
    super(impl);
    this.platformInsets = insets;
  }

  @Override
  public EdgeInsets getInsets() {
    // Lazy cache: the first call builds EdgeInsets from the four platform values, and later calls
    // return that same object.
    if (systemInsets == null) {
      systemInsets = EdgeInsets.of(platformInsets.getSystemWindowInsetLeft(), platformInsets.getSystemWindowInsetTop(), platformInsets.getSystemWindowInsetRight(), platformInsets.getSystemWindowInsetBottom());
    }
    return systemInsets;
  }

  @Override
  public boolean isRound() {
    return platformInsets.isRound();
  }
}
