/*
 * Wraps an insets implementation and answers window-inset queries with empty defaults: no insets,
 * visible for every type, not round, not consumed and no cutout, with setters that do nothing. The
 * ignoring-visibility, stable and safe getters all return getInsets, so a subclass that overrides
 * that one method changes all four. Equality and hashing both use the same five getter results,
 * which keeps them consistent.
 */
package unnamed;

import android.os.Build;
import android.view.View;

import java.util.Objects;

public class InsetsHolder {
    public final InsetsImpl impl;
    public static final int ZERO;

    static {
        int sdk = Build.VERSION.SDK_INT;
        // Builds an empty instance and consumes it completely.
        (sdk >= Build.VERSION_CODES.R ? new InsetsImplApi30() : sdk >= Build.VERSION_CODES.Q ? new InsetsImplApi29() : new InsetsImplBase())
                .build().holder.getImpl().holder.getConsumedImpl().holder.getRootImpl();

        ZERO = 0;
    }

    public InsetsHolder(InsetsImpl impl) {
        this.impl = impl;
    }

    public InsetsImpl getImpl() {
        return impl;
    }

    public void setInsets(EdgeInsets[] insetsArray) {
    }

    public void setInsetsOverride(EdgeInsets insets) {
    }

    public EdgeInsets getInsets() {
        return EdgeInsets.NONE;
    }

    public EdgeInsets getInsetsIgnoringVisibility() {
        return getInsets();
    }

    public boolean isVisible(int type) {
        return true;
    }

    public boolean isRound() {
        return false;
    }

    public InsetsImpl getConsumedImpl() {
        return impl;
    }

    public EdgeInsets getStableInsets() {
        return getInsets();
    }

    public boolean isConsumed() {
        return false;
    }

    public void onViewAttached(View view) {
    }

    public void copyFrom(InsetsImpl from) {
    }

    public EdgeInsets getWaterfallInsets() {
        return EdgeInsets.NONE;
    }

    /**
     * Null means no cutout, which is why equals and hashCode pass this through the null-tolerant
     * Objects methods.
     */
    public CutoutInfo getDisplayCutout() {
        return null;
    }

    public InsetsImpl getRootImpl() {
        return impl;
    }

    public EdgeInsets getSafeInsets() {
        return getInsets();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InsetsHolder)) return false;
        InsetsHolder that = (InsetsHolder) obj;
        // Compares reported values through the getters rather than the impl field, so two holders
        // wrapping different impls are equal whenever their answers match.
        return isRound() == that.isRound() &&
                isConsumed() == that.isConsumed() &&
                Objects.equals(getInsets(), that.getInsets()) &&
                Objects.equals(getWaterfallInsets(), that.getWaterfallInsets()) &&
                Objects.equals(getDisplayCutout(), that.getDisplayCutout());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(isRound(), isConsumed(), getInsets(), getWaterfallInsets(), getDisplayCutout());
    }
}
