package unnamed;

import android.view.WindowInsets;

/** Insets holder backed by platform WindowInsets c; reports its system-window insets and roundness. */
public class WindowInsetsCompatBase extends InsetsHolder {
  public final WindowInsets c;
  public EdgeInsets systemInsets;

  public WindowInsetsCompatBase(InsetsImpl impl, WindowInsets insets) {
    super(impl);
    this.c = insets;
  }

  @Override
  public EdgeInsets getInsets() {
    if (systemInsets == null) {
      systemInsets = EdgeInsets.a(c.getSystemWindowInsetLeft(), c.getSystemWindowInsetTop(), c.getSystemWindowInsetRight(), c.getSystemWindowInsetBottom());
    }
    return systemInsets;
  }

  @Override
  public boolean isRound() {
    return c.isRound();
  }
}
