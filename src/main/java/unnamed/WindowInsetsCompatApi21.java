package unnamed;

import android.view.WindowInsets;

public class WindowInsetsCompatApi21 extends WindowInsetsCompatBase {
    public Insets stableInsets = null;

    public WindowInsetsCompatApi21(InsetsImpl insetsImpl, WindowInsets windowInsets) {
        super(insetsImpl, windowInsets);
    }

    @Override
    public InsetsImpl consumeStableInsets() {
        // Wraps the WindowInsets returned by consumeStableInsets. This instance keeps its own
        // insets unchanged.
        return InsetsImpl.a(null, this.c.consumeStableInsets());
    }

    @Override
    public InsetsImpl consumeSystemWindowInsets() {
        return InsetsImpl.a(null, this.c.consumeSystemWindowInsets());
    }

    @Override
    public final Insets getStableInsets() {
        // Computed once from the platform insets and then cached. A value passed to
        // setStableInsets replaces the cache and is returned instead.
        if (this.stableInsets == null) {
            WindowInsets windowInsets = this.c;
            this.stableInsets = Insets.a(windowInsets.getStableInsetLeft(), windowInsets.getStableInsetTop(), windowInsets.getStableInsetRight(), windowInsets.getStableInsetBottom());
        }
        return this.stableInsets;
    }

    @Override
    public boolean isConsumed() {
        return this.c.isConsumed();
    }

    @Override
    public void setStableInsets(Insets insets) {
        this.stableInsets = insets;
    }
}
