/*
 * Wraps platform WindowInsets. The consumed and root variants wrap the platform's
 * consumeStableInsets and consumeSystemWindowInsets results, isConsumed passes straight through,
 * and stable insets are read lazily.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsCompatApi21 extends WindowInsetsCompatBase {
    /**
     * Null means the stable insets have not been computed yet.
     */
    public EdgeInsets stableInsets = null;

    public WindowInsetsCompatApi21(InsetsImpl insetsImpl, WindowInsets windowInsets) {
        super(insetsImpl, windowInsets);
    }

    @Override
    public InsetsImpl getConsumedImpl() {
        return InsetsImpl.wrap(null, this.platformInsets.consumeStableInsets());
    }

    @Override
    public InsetsImpl getRootImpl() {
        return InsetsImpl.wrap(null, this.platformInsets.consumeSystemWindowInsets());
    }

    @Override
    public final EdgeInsets getStableInsets() {
        // Computed once from the platform insets and then cached. A value passed to
        // setInsetsOverride replaces the cache and is returned instead.
        if (this.stableInsets == null) {
            WindowInsets windowInsets = this.platformInsets;
            this.stableInsets = EdgeInsets.of(windowInsets.getStableInsetLeft(), windowInsets.getStableInsetTop(), windowInsets.getStableInsetRight(), windowInsets.getStableInsetBottom());
        }
        return this.stableInsets;
    }

    @Override
    public boolean isConsumed() {
        return this.platformInsets.isConsumed();
    }

    @Override
    public void setInsetsOverride(EdgeInsets insets) {
        // Passing null clears the cache, so the next getStableInsets call recomputes the value
        // from the platform insets.
        this.stableInsets = insets;
    }
}
